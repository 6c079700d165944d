/*
 * Caches chapters and their pages in the local database by turning ChapterContent or page lists
 * into ChapterEntity and PageEntity rows, then reading page ranges back as Page objects. save
 * writes a chapter and all its pages in one DAO call. saveBatch upserts the chapter, then its
 * pages, then runs manageCacheSize, which reads getCacheStats and calls cleanupOldCache once a
 * size or page-count threshold is passed. All queries go through db.chapterDao(), and the class
 * keeps no state of its own.
 */
package com.obnetor.xfanmanga.data.chapter

import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.local.entity.ChapterEntity
import com.obnetor.xfanmanga.data.local.entity.PageEntity

class ChapterLocalRepository(private val db: AppDatabase) {

    suspend fun save(content: ChapterContent) {
        val chapterEntity = ChapterEntity(
            documentId = content.documentId,
            title = content.title,
            index = content.index
        )
        val pageEntities = content.pages.map { page ->
            PageEntity(
                chapterDocumentId = content.documentId,
                pageNo = page.pageNo,
                imageUrl = page.imageUrl
            )
        }
        db.chapterDao().upsertChapterWithPages(chapterEntity, pageEntities)
    }

    // 分批保存页面
    suspend fun saveBatch(
        chapterDocumentId: String,
        chapterTitle: String?,
        chapterIndex: Int?,
        pages: List<Page>
    ) {
        // 确保章节存在
        val chapterEntity = ChapterEntity(
            documentId = chapterDocumentId,
            title = chapterTitle,
            index = chapterIndex
        )
        db.chapterDao().upsertChapter(chapterEntity)

        // 分批保存页面
        val pageEntities = pages.map { page ->
            PageEntity(
                chapterDocumentId = chapterDocumentId,
                pageNo = page.pageNo,
                imageUrl = page.imageUrl
            )
        }
        db.chapterDao().upsertPagesInBatches(pageEntities)

        // 清理旧缓存，避免一直累积
        manageCacheSize()
    }

    // 获取指定范围的页面
    suspend fun getPagesRange(
        chapterDocumentId: String,
        startPage: Int,
        endPage: Int
    ): List<Page> {
        // Results are sorted by pageNo, so callers get pages in page order whatever order the DAO
        // returns them in.
        return db.chapterDao().getPagesByRange(chapterDocumentId, startPage, endPage)
            .map { pageEntity ->
                Page(
                    pageNo = pageEntity.pageNo,
                    imageUrl = pageEntity.imageUrl
                )
            }
            .sortedBy { it.pageNo }
    }

    // 获取已缓存的页面数量
    suspend fun getCachedPageCount(chapterDocumentId: String): Int {
        return db.chapterDao().getPageCount(chapterDocumentId)
    }

    // 清理缓存
    suspend fun cleanupOldCache() {
        try {
            // 删除未被引用的章节
            db.chapterDao().deleteUnreferencedChapters()
        } catch (e: Exception) {
            // The error is only printed and not rethrown, so saveBatch still returns normally when
            // cleanup fails.
            println("清理缓存时出错: ${e.message}")
        }
    }

    // 检查章节是否已完整缓存
    suspend fun isChapterCached(chapterDocumentId: String, totalPages: Int): Boolean {
        val cachedCount = getCachedPageCount(chapterDocumentId)
        // A totalPages of zero or less always yields true; with 40 cached and 40 expected the
        // chapter counts as cached.
        return cachedCount >= totalPages
    }

    // 获取缓存统计信息
    suspend fun getCacheStats(): CacheStats {
        val totalPages = db.chapterDao().getTotalCachedPages()
        val cacheSize = db.chapterDao().getCacheSize()
        return CacheStats(
            totalPages = totalPages,
            estimatedSizeBytes = cacheSize,
            estimatedSizeMB = cacheSize / (1024.0 * 1024.0)
        )
    }

    // 内部方法：管理缓存大小
    private suspend fun manageCacheSize() {
        val stats = getCacheStats()

        // 如果缓存超过100MB，开始清理
        if (stats.estimatedSizeMB > 100) {
            cleanupOldCache()
        }

        // 如果总页数超过10000页，也开始清理
        if (stats.totalPages > 10000) {
            cleanupOldCache()
        }
    }

    // 检查是否需要立即清理
    suspend fun shouldCleanupCache(): Boolean {
        val stats = getCacheStats()
        // These limits sit below manageCacheSize's 100 MB and 10000 pages, so 90 MB returns true
        // here without triggering automatic cleanup in saveBatch.
        return stats.estimatedSizeMB > 80 || stats.totalPages > 8000
    }
}
