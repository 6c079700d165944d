/*
 * Stores one reading position per manga: mangaDocumentId is the key and inserts replace, so each
 * save overwrites the last one. Both listings put the newest updatedAt first; observeAll emits
 * again whenever the table changes, while listAll reads once.
 */
package com.obnetor.xfanmanga.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnetor.xfanmanga.data.local.entity.ReadingProgressEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgressDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(entity: ReadingProgressEntity)

    @Query("SELECT * FROM reading_progress WHERE mangaDocumentId = :mangaId")
    suspend fun getProgress(mangaId: String): ReadingProgressEntity?

    @Query("SELECT * FROM reading_progress ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<ReadingProgressEntity>>

    @Query("SELECT * FROM reading_progress ORDER BY updatedAt DESC")
    suspend fun listAll(): List<ReadingProgressEntity>

    @Query("DELETE FROM reading_progress WHERE mangaDocumentId = :mangaId")
    suspend fun delete(mangaId: String)

    @Query("DELETE FROM reading_progress")
    suspend fun clearAll()
}
