/*
 * Holds one app release record decoded by kotlinx.serialization: version numbers, rollout data,
 * release info, linked versions, the main APK and split APKs.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, giving null scalars and
 * empty lists.
 */
@Serializable
data class AppVersionDto(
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
    val releaseInfo: ReleaseInfoDto? = null,
    val versions: List<AppVersionLinkDto> = emptyList(),
    val apk: AppVersionApkDto? = null,
    val splits: List<AppVersionApkDto> = emptyList()
)
