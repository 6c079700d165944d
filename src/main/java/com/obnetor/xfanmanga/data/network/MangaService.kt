/*
 * Declares the Retrofit GET endpoints for the mangas collection. Each suspend method maps its
 * Kotlin parameters onto Strapi-style query keys (fields, populate, filters, sort, pagination) and
 * returns a StrapiResponse that wraps DTO nodes. Default values fix which fields and relations
 * come back, so callers mostly pass only filters and paging. The methods share no state, and calls
 * are independent.
 */
package com.obnetor.xfanmanga.data.network

import com.obnetor.xfanmanga.data.network.dto.MangaDetailNode
import com.obnetor.xfanmanga.data.network.dto.MangaNode
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation, and each path is resolved against the client's base URL.
 */
interface MangaService {

    /**
     * Populate "*" pulls every relation one level deep. A null chaptersField0 or cacheControl is
     * left out of the request.
     */
    @GET("mangas/{documentId}")
    suspend fun getMangaDetail(
        @Path("documentId") documentId: String,
        @Query("populate") populate: String = "*",
        @Query("populate[chapters][fields][0]") chaptersField0: String? = null,
        @Header("Cache-Control") cacheControl: String? = null
    ): StrapiResponse<MangaDetailNode>

    /**
     * Null arguments are dropped from the query by Retrofit, so each filter, sort or pagination
     * key is sent only when set. The \$ escape keeps Kotlin from reading $eq or $in as a template.
     * The tag IDs go out as the $in key repeated, once per ID.
     */
    @GET("mangas")
    suspend fun getMangasFiltered(
        @Query("fields[0]") fields0: String = "name",
        @Query("fields[1]") fields1: String = "cover",
        @Query("fields[2]") fields2: String = "lockStatus",
        @Query("fields[3]") fields3: String = "ratingCount",
        @Query("fields[4]") fields4: String = "updatedAt",
        @Query("fields[5]") fields5: String = "createdAt",
        @Query("populate[category][fields][0]") catField0: String = "name",
        @Query("populate[tags][fields][0]") tagField0: String = "name",
        @Query("populate[tags][fields][1]") tagField1: String = "documentId",
        @Query("filters[category][documentId][\$eq]") categoryDocumentId: String? = null,
        @Query("filters[tags][documentId][\$in]") tagDocumentIds: List<String>? = null,
        @Query("filters[lockStatus][\$eq]") unlockStatus: String? = null,
        @Query("sort[0]") sort0: String? = null,
        @Query("pagination[page]") page: Int? = null,
        @Query("pagination[pageSize]") pageSize: Int? = null
    ): StrapiResponse<List<MangaNode>>

    /**
     * No pagination keys are sent, so paging falls to the server's defaults. The category ID is
     * required here.
     */
    @GET("mangas")
    suspend fun getMangasByCategory(
        @Query("populate") populate: String = "category",
        @Query("filters[category][documentId][\$eq]") categoryDocumentId: String
    ): StrapiResponse<List<MangaNode>>

    /**
     * $contains matches any manga that has at least one tag whose name holds tagName as a
     * substring. For example, "act" matches a tag named "action".
     */
    @GET("mangas")
    suspend fun getMangasByTagName(
        @Query("filters[tags][name][\$contains]") tagName: String,
        @Query("fields[0]") fields0: String = "name",
        @Query("fields[1]") fields1: String = "cover",
        @Query("fields[2]") fields2: String = "lockStatus",
        @Query("populate[category][fields][0]") catField0: String = "name",
        @Query("populate[tags][fields][0]") tagField0: String = "name",
        @Query("pagination[page]") page: Int? = null,
        @Query("pagination[pageSize]") pageSize: Int? = null
    ): StrapiResponse<List<MangaNode>>

    /**
     * The Boolean goes out as "true". Results carry poster and summary rather than cover, newest
     * update first.
     */
    @GET("mangas")
    suspend fun getRecommendedMangas(
        @Query("filters[isRecommended][\$eq]") isRecommended: Boolean = true,
        @Query("fields[0]") fields0: String = "name",
        @Query("fields[1]") fields1: String = "poster",
        @Query("fields[2]") fields2: String = "summary",
        @Query("sort[0]") sort0: String = "updatedAt:desc"
    ): StrapiResponse<List<MangaNode>>

    /**
     * popularityField and sort0 have no defaults, so the caller must choose both the popularity
     * field and the ordering.
     */
    @GET("mangas")
    suspend fun getPopularMangas(
        @Query("populate[popularity][fields][0]") popularityField: String,
        @Query("populate[category][fields][0]") catField0: String = "name",
        @Query("fields[0]") fields0: String = "name",
        @Query("fields[1]") fields1: String = "cover",
        @Query("fields[2]") fields2: String = "summary",
        @Query("sort[0]") sort0: String
    ): StrapiResponse<List<MangaNode>>

    /**
     * The two indexed $or branches match name or pinyinName case-insensitively. If only one query
     * is non-null, just that branch is sent. If both are null, nothing is filtered and the whole
     * collection is paged.
     */
    @GET("mangas")
    suspend fun searchMangas(
        @Query("fields[0]") fields0: String = "name",
        @Query("fields[1]") fields1: String = "pinyinName",
        @Query("fields[2]") fields2: String = "cover",
        @Query("populate[aliases]") populateAliases: String = "*",
        @Query("filters[\$or][0][name][\$containsi]") qName: String? = null,
        @Query("filters[\$or][1][pinyinName][\$containsi]") qPinyin: String? = null,
        @Query("pagination[page]") page: Int? = null,
        @Query("pagination[pageSize]") pageSize: Int? = null
    ): StrapiResponse<List<MangaNode>>

}
