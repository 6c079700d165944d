/*
 * Reads and writes per-manga reading progress by handing each call to the database's progress DAO,
 * plus one chapter-index lookup through the chapter DAO. Records are fetched and deleted by manga
 * document id, and saveProgress writes through an upsert stamped with the current wall-clock time.
 * Every method except observeAll suspends and must run in a coroutine.
 */
package com.obnetor.xfanmanga.data.chapter

import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.local.entity.ReadingProgressEntity
import kotlinx.coroutines.flow.Flow

class ReadingProgressRepository(
    private val db: AppDatabase
) {

    /**
     * Returns null when the manga has no stored progress.
     */
    suspend fun getLastPageIndex(mangaDocumentId: String): Int? {
        return db.progressDao().getProgress(mangaDocumentId)?.lastPageIndex
    }

    suspend fun getProgress(mangaDocumentId: String): ReadingProgressEntity? {
        return db.progressDao().getProgress(mangaDocumentId)
    }

    suspend fun saveProgress(
        mangaDocumentId: String,
        chapterDocumentId: String,
        index: Int,
        pagesCount: Int?,
        chapterTitle: String?,
        mangaTitle: String?
    ) {
        // The arguments are positional, with the timestamp fourth and pagesCount last, so keep
        // this order in step with the entity constructor.
        db.progressDao().upsertProgress(
            ReadingProgressEntity(
                mangaDocumentId,
                chapterDocumentId,
                index,
                System.currentTimeMillis(),
                chapterTitle,
                mangaTitle,
                pagesCount
            )
        )
    }

    suspend fun listAll(): List<ReadingProgressEntity> {
        return db.progressDao().listAll()
    }

    fun observeAll(): Flow<List<ReadingProgressEntity>> {
        return db.progressDao().observeAll()
    }

    suspend fun getChapterIndex(chapterDocumentId: String): Int? {
        return db.chapterDao().getChapterIndex(chapterDocumentId)
    }

    suspend fun delete(mangaDocumentId: String) {
        db.progressDao().delete(mangaDocumentId)
    }

    suspend fun clearAll() {
        db.progressDao().clearAll()
    }
}
