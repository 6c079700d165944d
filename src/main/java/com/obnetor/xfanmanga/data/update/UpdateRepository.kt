package com.obnetor.xfanmanga.data.update

import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.safeNetworkCall

class UpdateRepository(
    private val service: UpdateService,
) {
    /**
     * Requests one release and takes the first entry; an empty list yields null rather than an
     * error.
     */
    suspend fun fetchLatestReleaseInfo(useBetaChannel: Boolean): NetworkResult<ReleaseInfo?> {
        return safeNetworkCall {
            val response = if (useBetaChannel) {
                service.getLatestBetaAppVersion(1)
            } else {
                service.getLatestStableAppVersion(1)
            }
            response.data.firstOrNull()?.toReleaseInfo()
        }
    }

    /**
     * Null means no release matched this version name.
     */
    suspend fun fetchCurrentReleaseInfo(versionName: String): NetworkResult<ReleaseInfo?> {
        return safeNetworkCall {
            val response = service.getReleaseInfoByVersionName(versionName)
            response.data.firstOrNull()?.toDomain()
        }
    }
}
