/*
 * Declares Retrofit suspend endpoints for chapters on a Strapi-style API, with every result
 * wrapped in StrapiResponse. Two calls share the chapters/{documentId} path and differ only in
 * their query parameters, while the third lists chapters.
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.ChapterDetailNode
import com.obnetor.xfanmanga.data.network.dto.ChapterWithMangaNode
import com.obnetor.xfanmanga.data.network.dto.RecentChapterNode

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ChapterService {
    /**
     * By default this asks the server to populate only the linked manga's documentId.
     */
    @GET("chapters/{documentId}")
    suspend fun getChapterMetaWithManga(
        @Path("documentId") documentId: String,
        @Query("populate[manga][fields][0]") mangaField0: String = "documentId"
    ): StrapiResponse<ChapterWithMangaNode>

    /**
     * pageSize has no default, so each caller must pass it explicitly.
     */
    @GET("chapters/{documentId}")
    suspend fun getChapterWithPages(
        @Path("documentId") documentId: String,
        @Query("withPages") withPages: Boolean = true,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int,
        @Query("isFirstRead") isFirstRead: Boolean = false
    ): StrapiResponse<ChapterDetailNode>

    /**
     * Results are sorted by most recently updated first, and passing null for page or pageSize
     * drops that pagination parameter.
     */
    @GET("chapters")
    suspend fun getRecentChapters(
        @Query("fields[0]") fields0: String = "updatedAt",
        @Query("populate[manga][fields][0]") mangaField0: String = "documentId",
        @Query("populate[manga][fields][1]") mangaField1: String = "name",
        @Query("populate[manga][fields][2]") mangaField2: String = "cover",
        @Query("sort[0]") sort0: String = "updatedAt:desc",
        @Query("pagination[page]") page: Int? = 1,
        @Query("pagination[pageSize]") pageSize: Int? = 10
    ): StrapiResponse<List<RecentChapterNode>>
}
