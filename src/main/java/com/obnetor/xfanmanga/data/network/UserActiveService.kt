/*
 * Retrofit suspend endpoints for a user's per-manga actions, which the comments describe as likes
 * and favourites. They list the current user's entries by category, check a single manga, and
 * submit an action. Every call returns the raw ResponseBody, so callers must parse the JSON
 * themselves.
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.SubmitUserActiveRequest
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserActiveService {

    // 我的点赞/收藏列表
    @GET("user-actives/me")
    suspend fun getMyActives(
        @Query("category") category: String
    ): ResponseBody

    // 查询当前登录用户是否对某漫画点过某类型
    @GET("user-actives/manga/{documentId}")
    suspend fun getUserActive(
        @Path("documentId") mangaId: String,
        @Query("category") category: String
    ): ResponseBody

    // 提交点赞/收藏
    @POST("user-actives/submit")
    suspend fun submitUserActive(
        @Body body: SubmitUserActiveRequest
    ): ResponseBody

    /**
     * Same user-actives/me path as getMyActives, narrowed by a Strapi equality filter on the
     * manga's documentId; the escaped dollar keeps Kotlin from treating $eq as a template.
     */
    @GET("user-actives/me")
    suspend fun getMyActiveForManga(
        @Query("category") category: String,
        @Query("filters[manga][documentId][\$eq]") mangaDocumentId: String
    ): ResponseBody
}
