/*
 * Serializable APK entry with abi, url, sha256, text size and note; every field defaults to null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionApkDto(
    val id: Int? = null,
    val abi: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val size: String? = null,
    val note: String? = null
)
