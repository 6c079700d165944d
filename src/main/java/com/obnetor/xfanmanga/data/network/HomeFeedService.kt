/*
 * Retrofit declaration of one GET to the home-feed endpoint. Any parameter left null is left out
 * of the query string, and the response body is decoded into HomeFeedResponse.
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.HomeFeedResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface HomeFeedService {
    @GET("home-feed")
    suspend fun getHomeFeed(
        @Query("recentLimit") recentLimit: Int? = null,
        @Query("recommendedLimit") recommendedLimit: Int? = null,
        @Query("popularityLimit") popularityLimit: Int? = null,
        @Query("include") include: String? = null,
        @Query("locale") locale: String? = null,
    ): HomeFeedResponse
}
