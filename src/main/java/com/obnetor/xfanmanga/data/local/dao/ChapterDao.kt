/*
 * Caches chapter details in chapter_cache and page image URLs in page_cache, linked where
 * chapterDocumentId equals documentId. Inserts replace rows that share a key, so writing a chapter
 * again overwrites it. Pruning takes two steps: deletePagesForChapter, then
 * deleteUnreferencedChapters, which removes that chapter's now-pageless row.
 */
package com.obnetor.xfanmanga.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.obnetor.xfanmanga.data.local.entity.ChapterEntity
import com.obnetor.xfanmanga.data.local.entity.PageEntity

@Dao
interface ChapterDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChapter(entity: ChapterEntity)

    /**
     * Both inserts run in one transaction, so if either fails, neither is written.
     */
    @Transaction
    suspend fun upsertChapterWithPages(chapter: ChapterEntity, pages: List<PageEntity>) {
        upsertChapter(chapter)
        upsertPages(pages)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPages(entities: List<PageEntity>)

    /**
     * The transaction wraps every chunk, so 120 pages go in as 50, 50 and 20 but commit or roll
     * back together.
     */
    @Transaction
    suspend fun upsertPagesInBatches(pages: List<PageEntity>) {
        // 每批 50 条分批插入
        pages.chunked(50).forEach { chunk ->
            upsertPages(chunk)
        }
    }

    /**
     * BETWEEN includes both ends: pages 3 to 5 return up to three rows and skip uncached numbers,
     * while a start above the end returns an empty list.
     */
    @Query("SELECT * FROM page_cache WHERE chapterDocumentId = :chapterId AND pageNo BETWEEN :startPage AND :endPage ORDER BY pageNo")
    suspend fun getPagesByRange(chapterId: String, startPage: Int, endPage: Int): List<PageEntity>

    /**
     * Returns the page with the lowest pageNo, or null when the chapter has no cached pages.
     */
    @Query("SELECT * FROM page_cache WHERE chapterDocumentId = :chapterId ORDER BY pageNo LIMIT 1")
    suspend fun getFirstPageForChapter(chapterId: String): PageEntity?

    @Query("SELECT COUNT(*) FROM page_cache WHERE chapterDocumentId = :chapterId")
    suspend fun getPageCount(chapterId: String): Int
    @Query("DELETE FROM page_cache WHERE chapterDocumentId = :chapterDocumentId")
    suspend fun deletePagesForChapter(chapterDocumentId: String)
    
    @Query("DELETE FROM chapter_cache WHERE documentId NOT IN (SELECT DISTINCT chapterDocumentId FROM page_cache)")
    suspend fun deleteUnreferencedChapters()
    
    @Query("SELECT COUNT(*) FROM page_cache")
    suspend fun getTotalCachedPages(): Long
    
    @Query("SELECT `index` FROM chapter_cache WHERE documentId = :chapterId")
    suspend fun getChapterIndex(chapterId: String): Int?
    
    // 缓存页面总数（简化版，不计算实际大小）
    @Query("SELECT COUNT(*) FROM page_cache")
    suspend fun getCacheSize(): Long
}
