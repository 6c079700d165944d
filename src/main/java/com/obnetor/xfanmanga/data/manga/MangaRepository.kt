/*
 * Wraps MangaService calls for category lists, recommendations, popularity rankings, search,
 * filtered pages, tag lookups and detail, and maps each response to Manga or MangaDetail models.
 * Most methods run inside safeNetworkCall and return its NetworkResult. getMangasByTagName unwraps
 * that result and throws instead, while preloadDetail swallows every exception and returns
 * nothing. List nodes go through the private toManga, and detail nodes go through the top-level
 * toDetail, which maps related series with the same name and field fallbacks. The only state held
 * is the service, so the methods can be called in any order.
 */
package com.obnetor.xfanmanga.data.manga

import com.obnetor.xfanmanga.data.network.MangaService
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import com.obnetor.xfanmanga.data.network.StrapiPagination
import com.obnetor.xfanmanga.data.network.dto.MangaDetailNode
import com.obnetor.xfanmanga.data.network.dto.MangaNode

/**
 * 漫画数据仓库：调用 [MangaService] 并把响应转换为领域模型。
 */
class MangaRepository(
    private val service: MangaService
) {
    suspend fun fetchByCategoryDocumentId(
        documentId: String
    ): NetworkResult<List<Manga>> =
        safeNetworkCall {
            val response = service.getMangasByCategory(categoryDocumentId = documentId)
            // A null data field gives an empty list, and nodes with no name at either level are
            // dropped by mapNotNull.
            response.data.orEmpty().mapNotNull { it.toManga() }
        }

    suspend fun fetchDetail(documentId: String, forceRefresh: Boolean = false): NetworkResult<MangaDetail> =
        safeNetworkCall {
            // When forceRefresh is true the request carries a "no-cache" Cache-Control value;
            // otherwise the header argument is null.
            val response = service.getMangaDetail(
                documentId = documentId,
                cacheControl = if (forceRefresh) "no-cache" else null
            )
            // A response without data throws IllegalStateException from error() inside
            // safeNetworkCall.
            val node = response.data ?: error("未找到作品详情")
            node.toDetail()
        }

    suspend fun preloadDetail(documentId: String) {
        try {
            val response = service.getMangaDetail(
                documentId = documentId,
                cacheControl = "max-age=300"
            )
            // The mapped detail is discarded, so this method only sends the request with a
            // max-age=300 Cache-Control value. Any failure, including one thrown during mapping,
            // ends in the empty catch.
            response.data?.toDetail()
        } catch (e: Exception) {
            // 预加载失败时静默忽略
        }
    }

    suspend fun fetchRecommended(): NetworkResult<List<Manga>> =
        safeNetworkCall {
            val response = service.getRecommendedMangas()
            response.data.orEmpty().mapNotNull { it.toManga() }
        }

    suspend fun fetchPopular(period: PopularityPeriod): NetworkResult<List<Manga>> =
        safeNetworkCall {
            val key = period.param
            // The same key selects the popularity field and builds the sort. For example, a param
            // of "weekly" sends "popularity.weekly:desc".
            val sort = "popularity.$key:desc"
            val response = service.getPopularMangas(
                popularityField = key,
                sort0 = sort
            )
            response.data.orEmpty().mapNotNull { it.toManga() }
        }

    suspend fun search(
        query: String,
        page: Int = 1,
        pageSize: Int = 25
    ): NetworkResult<Pair<List<Manga>, StrapiPagination?>> =
        safeNetworkCall {
            // A blank query such as "  " becomes null for both the name and pinyin filters. A
            // non-blank query is sent unchanged to both.
            val q = query.takeIf { it.isNotBlank() }
            val response = service.searchMangas(
                qName = q,
                qPinyin = q,
                page = page,
                pageSize = pageSize
            )
            val items = response.data.orEmpty().mapNotNull { it.toManga() }
            // Pagination is null when the response has no meta, so callers must handle a missing
            // page count.
            items to response.meta?.pagination
        }

    suspend fun fetchFiltered(
        categoryDocumentId: String?,
        tagDocumentIds: List<String>,
        page: Int,
        pageSize: Int,
        unlockStatus: String?,
        sort: String
    ): NetworkResult<Pair<List<Manga>, StrapiPagination?>> =
        safeNetworkCall {
            // Tags are sent as the key repeated once a tag, e.g. ["a","b"] becomes $in=a&$in=b,
            // which the server reads as a list; an empty list sends null so no tag filter applies.
            val tagsQuery = if (tagDocumentIds.isNotEmpty()) {
                tagDocumentIds
            } else {
                null
            }
            val response = service.getMangasFiltered(
                categoryDocumentId = categoryDocumentId,
                tagDocumentIds = tagsQuery,
                unlockStatus = unlockStatus,
                sort0 = sort,
                page = page,
                pageSize = pageSize
            )
            val items = response.data.orEmpty().mapNotNull { it.toManga() }
            items to response.meta?.pagination
        }

    /**
     * 根据标签名称查漫画，请求失败时抛出异常。
     */
    suspend fun getMangasByTagName(tagName: String): List<Manga> =
        safeNetworkCall {
            // In the result handling that follows, Success yields the list, Error rethrows its
            // exception, and a Loading result fails with IllegalStateException.
            val response = service.getMangasByTagName(tagName = tagName)
            response.data.orEmpty().mapNotNull { it.toManga() }
        }.let { result ->
            when (result) {
                is NetworkResult.Success -> result.data
                is NetworkResult.Error -> throw result.exception
                is NetworkResult.Loading -> error("Unexpected loading state")
            }
        }

    private fun MangaNode.toManga(): Manga? {
        // The top-level name wins over attributes.name. With neither present the node maps to null
        // and is skipped by the callers' mapNotNull. Cover, poster, summary and lockStatus use the
        // same top-level-first fallback.
        val n = name ?: attributes?.name ?: return null
        return Manga(
            id = id,
            documentId = documentId,
            title = n,
            cover = cover ?: attributes?.cover,
            poster = poster ?: attributes?.poster,
            categoryName = category?.name,
            summary = summary ?: attributes?.summary,
            lockStatus = lockStatus ?: attributes?.lockStatus,
            tags = tags.orEmpty().map { TagRef(documentId = it.documentId, name = it.name) },
            popularity = popularity?.let {
                Popularity(
                    daily = it.daily,
                    weekly = it.weekly,
                    monthly = it.monthly
                )
            }
        )
    }

}

private fun MangaDetailNode.toDetail(): MangaDetail {
    // A missing title or documentId becomes an empty string rather than failing the whole detail.
    val detailTitle = title.orEmpty()
    val detailDocumentId = documentId.orEmpty()
    val categoryName = category?.name
    // Null and blank names are removed. For example, tags named "A", "" and null give ["A"].
    val tagNames = tags?.mapNotNull { it.name }?.filter { it.isNotBlank() }.orEmpty()
    // Chapters without a title are skipped. Their documentId and pagesCount are passed through as
    // they are.
    val chapterList = chapters?.mapNotNull { brief ->
        brief.title?.let { Chapter(documentId = brief.documentId, title = it, pagesCount = brief.pagesCount) }
    }.orEmpty()
    // The same name and field fallbacks as toManga are applied here, because toManga is private to
    // the repository and this function is top-level.
    val relatedList = relatedSeries?.mapNotNull { node ->
        val mangaName = node.name ?: node.attributes?.name ?: return@mapNotNull null
        Manga(
            id = node.id,
            documentId = node.documentId,
            title = mangaName,
            cover = node.cover ?: node.attributes?.cover,
            poster = node.poster ?: node.attributes?.poster,
            categoryName = node.category?.name,
            summary = node.summary ?: node.attributes?.summary,
            lockStatus = node.lockStatus ?: node.attributes?.lockStatus,
            tags = (node.tags ?: emptyList()).map { TagRef(documentId = it.documentId, name = it.name) },
            popularity = node.popularity?.let { Popularity(it.daily, it.weekly, it.monthly) }
        )
    }.orEmpty()

    // Summary, cover, poster, ratings, author, platform and dayUpdate are copied straight from the
    // node, so they stay null when the server omits them.
    return MangaDetail(
        id = id,
        documentId = detailDocumentId,
        title = detailTitle,
        summary = summary,
        coverUrl = cover,
        posterUrl = poster,
        categoryName = categoryName,
        ratingAverage = ratingAverage,
        ratingCount = ratingCount,
        popularity = popularity?.let { Popularity(it.daily, it.weekly, it.monthly) },
        tags = tagNames,
        chapters = chapterList,
        relatedSeries = relatedList,
        author = author,
        platform = platform,
        dayUpdate = dayUpdate
    )
}
