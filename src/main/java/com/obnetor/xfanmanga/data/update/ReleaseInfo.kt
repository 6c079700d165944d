/*
 * Carries one release's metadata: versionName is the only non-null field, and downloadAssets
 * defaults to null when omitted.
 */
package com.obnetor.xfanmanga.data.update

data class ReleaseInfo(
    val id: Int?,
    val documentId: String?,
    val versionName: String,
    val versionCode: Int?,
    val minSupportedCode: Int?,
    val releaseNotes: String?,
    val announcement: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val publishedAt: String?,
    val downloadAssets: ReleaseDownloadAssets? = null
)
