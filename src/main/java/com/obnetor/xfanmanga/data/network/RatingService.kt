package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.SubmitRatingRequest
import com.obnetor.xfanmanga.data.network.dto.UserRatingResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 评分接口（需要登录）。
 */
interface RatingService {
    /**
     * 当前用户对某漫画的评分；尚未评分时服务器回 204 No Content，body 为 null。
     */
    @GET("ratings/manga/{documentId}")
    suspend fun getUserRating(
        @Path("documentId") mangaDocumentId: String
    ): Response<UserRatingResponse>

    /**
     * 提交（或覆盖）评分，返回保存后的评分。
     */
    @POST("ratings/submit")
    suspend fun submitRating(
        @Body body: SubmitRatingRequest
    ): UserRatingResponse
}
