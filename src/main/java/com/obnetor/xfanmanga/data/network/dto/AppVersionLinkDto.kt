package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 关联版本 DTO
 */
@Serializable
data class AppVersionLinkDto(
    val id: Int? = null,
    val documentId: String? = null,
    val versionCode: Int? = null,
    val versionName: String? = null,
    val minSupportedCode: Int? = null,
    val channel: String? = null,
    val stagedRolloutPercent: Int? = null,
    val minSdk: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val publishedAt: String? = null,
)
