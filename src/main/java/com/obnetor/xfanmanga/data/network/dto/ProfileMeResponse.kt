/*
 * Wraps a ProfileUser under a required "data" key, so decoding fails if that key is missing.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMeResponse(
    val data: ProfileUser,
)
