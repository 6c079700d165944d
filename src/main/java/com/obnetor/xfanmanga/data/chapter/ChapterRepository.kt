/*
 * Wraps ChapterService calls for a chapter's pages, its metadata and its manga, turning Strapi
 * responses into ChapterContent, ChapterInfo or Manga lists. Both page fetches share
 * mapToChapterContent, which throws when the response has no data, while fetchRecentUpdatedMangas
 * runs inside safeNetworkCall, walking recent-chapter pages and returning a NetworkResult.
 */
package com.obnetor.xfanmanga.data.chapter

import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.data.network.ChapterService
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import com.obnetor.xfanmanga.data.network.StrapiResponse
import com.obnetor.xfanmanga.data.network.dto.ChapterDetailNode
import com.obnetor.xfanmanga.data.network.dto.ChapterWithMangaNode

class ChapterRepository(private val service: ChapterService) {

    /**
     * Asks for every page at once by using pagesCount as the size of page 1, always flagged as a
     * first read.
     */
    suspend fun fetchChapterPages(documentId: String, pagesCount: Int): ChapterContent {
        val resp = service.getChapterWithPages(
            documentId = documentId,
            page = 1,
            pageSize = pagesCount,
            isFirstRead = true
        )
        return mapToChapterContent(resp, documentId)
    }

    /**
     * Only page 1 is flagged as a first read, so later batches of the same chapter send false; a
     * request for 150 returns at most 100 pages.
     */
    suspend fun fetchChapterPagesBatch(documentId: String, page: Int, pageSize: Int): ChapterContent {
        // pageSize 上限为 100
        val actualPageSize = minOf(pageSize, 100)
        val resp = service.getChapterWithPages(
            documentId = documentId,
            page = page,
            pageSize = actualPageSize,
            isFirstRead = page == 1
        )
        return mapToChapterContent(resp, documentId)
    }

    /**
     * Throws IllegalStateException when the response has no data; a node without documentId keeps
     * the requested one.
     */
    suspend fun fetchChapterInfo(documentId: String): ChapterInfo {
        val resp: StrapiResponse<ChapterWithMangaNode> = service.getChapterMetaWithManga(
            documentId = documentId
        )
        val node = resp.data ?: throw IllegalStateException("未找到章节信息")
        return ChapterInfo(
            id = node.id,
            documentId = node.documentId ?: documentId,
            title = node.title,
            index = node.index
        )
    }

    private fun mapToChapterContent(
        resp: StrapiResponse<ChapterDetailNode>,
        defaultDocumentId: String
    ): ChapterContent {
        val node = resp.data ?: throw IllegalStateException("未找到章节内容")

        // Pages missing pageNo or image are dropped, and the rest are sorted by pageNo whatever
        // order the response lists them in.
        val pages = (node.pages ?: emptyList())
            .mapNotNull { p ->
                val pageNo = p.pageNo ?: return@mapNotNull null
                val image = p.image ?: return@mapNotNull null
                Page(pageNo = pageNo, imageUrl = image)
            }
            .sortedBy { it.pageNo }

        return ChapterContent(
            id = node.id,
            documentId = node.documentId ?: defaultDocumentId,
            title = node.title,
            index = node.index,
            pages = pages
        )
    }

    /**
     * Returns null, not an exception, when the response has no data or no linked manga.
     */
    suspend fun fetchChapterMangaDocumentId(chapterDocumentId: String): String? {
        val resp = service.getChapterMetaWithManga(
            documentId = chapterDocumentId
        )
        return resp.data?.manga?.documentId
    }

    suspend fun fetchRecentUpdatedMangas(limit: Int = 10): NetworkResult<List<Manga>> = safeNetworkCall {
        val list = mutableListOf<Manga>()
        // 按漫画去重
        val seenDocumentIds = mutableSetOf<String>()
        // Example: limit 10 gives 60 and limit 20 gives 100, so each request asks for 60 to 100
        // chapters; limit 0 or less makes no request and returns an empty list.
        val pageSize = minOf(100, maxOf(limit * 6, 60))
        // At most five requests, so fewer than limit mangas may come back.
        val maxPages = 5
        var page = 1

        while (list.size < limit && page <= maxPages) {
            val resp = service.getRecentChapters(
                page = page,
                pageSize = pageSize
            )

            val nodes = resp.data.orEmpty()
            if (nodes.isEmpty()) {
                break
            }

            for (node in nodes) {
                val mangaNode = node.manga ?: continue
                // Falls back to the numeric id as text; Set.add returns false for repeats, so only
                // the first chapter seen per manga counts.
                val documentId = mangaNode.documentId ?: mangaNode.id?.toString() ?: continue
                if (!seenDocumentIds.add(documentId)) continue

                // The id is already marked as seen here, so a nameless entry also hides later
                // chapters of that manga.
                val name = mangaNode.name ?: mangaNode.attributes?.name ?: continue
                val cover = mangaNode.cover ?: mangaNode.attributes?.cover
                // Each field prefers the top-level value over attributes; documentId is stored as
                // given, possibly null.
                list.add(
                    Manga(
                        id = mangaNode.id,
                        documentId = mangaNode.documentId,
                        title = name,
                        cover = cover,
                        poster = mangaNode.poster ?: mangaNode.attributes?.poster,
                        categoryName = null,
                        summary = mangaNode.summary ?: mangaNode.attributes?.summary,
                        lockStatus = mangaNode.lockStatus ?: mangaNode.attributes?.lockStatus,
                        tags = emptyList()
                    )
                )
                if (list.size >= limit) break
            }

            // Ends the page loop too, since the inner break only leaves the node loop.
            if (list.size >= limit) break

            val pagination = resp.meta?.pagination
            // Without both page and pageCount, a full page implies more may follow: 60 nodes at
            // pageSize 60 continues, 45 stops.
            val hasNextPage = if (pagination?.page != null && pagination.pageCount != null) {
                pagination.page < pagination.pageCount
            } else {
                nodes.size >= pageSize
            }
            if (!hasNextPage) break

            page += 1
        }

        list
    }
}
