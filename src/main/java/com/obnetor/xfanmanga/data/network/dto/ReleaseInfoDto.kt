package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 版本说明 DTO. Every field defaults to null; a Strapi v4 response carries the same fields under
 * attributes, which the mapper reads when the top-level one is missing.
 */
@Serializable
data class ReleaseInfoDto(
    val id: Int? = null,
    val documentId: String? = null,
    val versionName: String? = null,
    val releaseNotes: String? = null,
    val announcement: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val publishedAt: String? = null,
    val attributes: ReleaseInfoAttributes? = null,
)

/** The attributes block of [ReleaseInfoDto] */
@Serializable
data class ReleaseInfoAttributes(
    val documentId: String? = null,
    val versionName: String? = null,
    val releaseNotes: String? = null,
    val announcement: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val publishedAt: String? = null,
)
