/*
 * Carries an authentication result: a JWT string and its user.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is absent.
 */
@Serializable
data class AuthResponse(
    val jwt: String,
    val user: AuthUser,
)
