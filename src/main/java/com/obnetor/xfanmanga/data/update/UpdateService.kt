/*
 * Declares Retrofit endpoints for update checks: release info for a given version name, and the
 * latest app version, where the beta call sends the same app-versions path with an extra beta=1
 * query.
 */
package com.obnetor.xfanmanga.data.update

import com.obnetor.xfanmanga.data.network.dto.AppVersionResponse
import com.obnetor.xfanmanga.data.network.dto.ReleaseInfoResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateService {
    @GET("release-infos/by-version")
    suspend fun getReleaseInfoByVersionName(
        @Query("versionName") versionName: String
    ): ReleaseInfoResponse

    @GET("app-versions")
    suspend fun getLatestStableAppVersion(
        @Query("latest") latest: Int = 1
    ): AppVersionResponse

    @GET("app-versions")
    suspend fun getLatestBetaAppVersion(
        @Query("latest") latest: Int = 1,
        @Query("beta") beta: Int = 1
    ): AppVersionResponse
}
