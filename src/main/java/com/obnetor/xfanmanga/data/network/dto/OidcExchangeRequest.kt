package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 请求体示例:
 * {
 *   "provider": "authing",
 *   "idToken": "...",
 *   "accessToken": "..."
 * }
 */
@Serializable
data class OidcExchangeRequest(
    val provider: String = "authing",
    val idToken: String? = null,
    val accessToken: String? = null
)
