/*
 * Request body for a profile update; displayName serializes as display_name, and either field may
 * be null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    @SerialName("display_name") val displayName: String? = null,
    val avatar: String? = null
)
