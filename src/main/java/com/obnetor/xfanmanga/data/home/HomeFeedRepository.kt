/*
 * Fetches the home feed through the service and maps it to the domain form, running the call
 * inside safeNetworkCall so the caller receives a NetworkResult.
 */
package com.obnetor.xfanmanga.data.home

import com.obnetor.xfanmanga.data.network.HomeFeedService
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.safeNetworkCall

class HomeFeedRepository(
    private val service: HomeFeedService
) {
    suspend fun fetchHomeFeed(
        recentLimit: Int? = null,
        recommendedLimit: Int? = null,
        popularityLimit: Int? = null,
        include: String? = null
    ): NetworkResult<HomeFeed> {
        // A missing data field throws an IllegalStateException inside this block instead of
        // returning a null feed.
        return safeNetworkCall {
            service.getHomeFeed(
                recentLimit = recentLimit,
                recommendedLimit = recommendedLimit,
                popularityLimit = popularityLimit,
                include = include
            ).data?.toDomain() ?: error("Home feed 返回为空")
        }
    }
}
