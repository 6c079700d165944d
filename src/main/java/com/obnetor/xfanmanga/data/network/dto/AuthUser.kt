/*
 * Holds a user record that kotlinx.serialization reads and writes.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key decodes as null; displayName maps to the
 * display_name key.
 */
@Serializable
data class AuthUser(
    val id: Int? = null,
    val username: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val documentId: String? = null,
)
