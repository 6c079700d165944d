/*
 * Fetches release information through UpdateService and maps the server DTOs into ReleaseInfo,
 * each request wrapped by safeNetworkCall into a NetworkResult. An empty data list, or a DTO with
 * no version name, gives a null ReleaseInfo inside that result. The latest-release path maps an
 * AppVersionDto and merges its nested release info with the app version's own codes and APK
 * assets. The current-release path maps a ReleaseInfoDto alone, which leaves codes and assets
 * null.
 */
package com.obnetor.xfanmanga.data.update

import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import com.obnetor.xfanmanga.data.network.dto.AppVersionApkDto
import com.obnetor.xfanmanga.data.network.dto.AppVersionDto
import com.obnetor.xfanmanga.data.network.dto.ReleaseInfoDto

class UpdateRepository(
    private val service: UpdateService,
) {
    suspend fun fetchLatestReleaseInfo(useBetaChannel: Boolean): NetworkResult<ReleaseInfo?> {
        return safeNetworkCall {
            val response = if (useBetaChannel) {
                service.getLatestBetaAppVersion(1)
            } else {
                service.getLatestStableAppVersion(1)
            }
            // Only the first entry is used, and an empty list yields null.
            response.data.firstOrNull()?.toReleaseInfo()
        }
    }

    suspend fun fetchCurrentReleaseInfo(versionName: String): NetworkResult<ReleaseInfo?> {
        return safeNetworkCall {
            val response = service.getReleaseInfoByVersionName(versionName)
            // This mapping sets versionCode, minSupportedCode and downloadAssets to null, since
            // ReleaseInfoDto supplies none of them.
            response.data.firstOrNull()?.toDomain()
        }
    }
}

// Prefers the nested release info; missing version codes and assets come from the app version itself.
private fun AppVersionDto.toReleaseInfo(): ReleaseInfo? {
    val nested = releaseInfo?.toDomain()
    val downloadAssets = toDownloadAssets()
    if (nested != null) {
        // Nested values win only where set; e.g. a nested versionCode of null with an app
        // versionCode of 42 gives 42, while assets from the app version replace the nested ones
        // whenever it has any.
        return nested.copy(
            versionCode = nested.versionCode ?: versionCode,
            minSupportedCode = nested.minSupportedCode ?: minSupportedCode,
            downloadAssets = downloadAssets ?: nested.downloadAssets
        )
    }
    // Reaching this point means there is no usable nested release info; if the app version also
    // has no name, the whole release is dropped as null.
    val version = versionName ?: releaseInfo?.versionName ?: return null
    return ReleaseInfo(
        id = id,
        documentId = documentId,
        versionName = version,
        versionCode = versionCode,
        minSupportedCode = minSupportedCode,
        releaseNotes = releaseInfo?.releaseNotes,
        announcement = releaseInfo?.announcement,
        createdAt = createdAt,
        updatedAt = updatedAt,
        publishedAt = publishedAt,
        downloadAssets = downloadAssets
    )
}

private fun ReleaseInfoDto.toDomain(): ReleaseInfo? {
    val attrs = attributes
    // Top-level fields take precedence over attributes; with no version name in either, the DTO
    // maps to null.
    val version = versionName ?: attrs?.versionName ?: return null
    return ReleaseInfo(
        id = id,
        documentId = documentId ?: attrs?.documentId,
        versionName = version,
        versionCode = null,
        minSupportedCode = null,
        releaseNotes = releaseNotes ?: attrs?.releaseNotes,
        announcement = announcement ?: attrs?.announcement,
        createdAt = createdAt ?: attrs?.createdAt,
        updatedAt = updatedAt ?: attrs?.updatedAt,
        publishedAt = publishedAt ?: attrs?.publishedAt,
        downloadAssets = null
    )
}

private fun AppVersionDto.toDownloadAssets(): ReleaseDownloadAssets? {
    val assets = ReleaseDownloadAssets(
        universal = apk?.toDownloadItem(),
        splits = splits.mapNotNull { it.toDownloadItem() }
    )
    // Returns null when hasAnyAsset reports nothing, so toReleaseInfo falls back to the nested
    // assets.
    return assets.takeIf { it.hasAnyAsset }
}

private fun AppVersionApkDto.toDownloadItem(): ReleaseDownloadItem? {
    // An entry without a URL yields null; the other fields are copied as they are, nulls included.
    val downloadUrl = url ?: return null
    return ReleaseDownloadItem(
        abi = abi,
        url = downloadUrl,
        sha256 = sha256,
        size = size,
        note = note
    )
}
