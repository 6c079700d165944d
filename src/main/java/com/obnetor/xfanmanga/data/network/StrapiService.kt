/*
 * Retrofit suspend endpoints for a Strapi API. getGeneric takes a caller-encoded path and query
 * and returns the unparsed body. The category and tag calls parse into StrapiResponse lists, and
 * by default request only the name field through fields[0].
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.CategoryNode
import com.obnetor.xfanmanga.data.network.dto.TagNode
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface StrapiService {

    // 通用 GET：保留 encoded（避免 %5B%5D 被二次编码）
    @GET("{path}")
    suspend fun getGeneric(
        @Path("path", encoded = true) path: String,
        @QueryMap(encoded = true) query: Map<String, String> = emptyMap()
    ): ResponseBody

    // 提供强类型接口，不用手传 fields 字符串
    @GET("categories")
    suspend fun getCategories(
        @Query("fields[0]") fields0: String = "name"
    ): StrapiResponse<List<CategoryNode>>

    /**
     * When page or pageSize is null, Retrofit omits that query parameter and pagination is left to
     * the server.
     */
    @GET("tags")
    suspend fun getTags(
        @Query("fields[0]") fields0: String = "name",
        @Query("pagination[page]") page: Int? = null,
        @Query("pagination[pageSize]") pageSize: Int? = null
    ): StrapiResponse<List<TagNode>>
}
