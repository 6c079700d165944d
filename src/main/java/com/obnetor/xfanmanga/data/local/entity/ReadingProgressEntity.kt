/*
 * One reading_progress row per manga, keyed by mangaDocumentId; each new save replaces it, and
 * updatedAt orders listings newest first.
 */
package com.obnetor.xfanmanga.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_progress")
data class ReadingProgressEntity(
    @PrimaryKey val mangaDocumentId: String,
    val chapterDocumentId: String,
    val lastPageIndex: Int,
    val updatedAt: Long,
    // UI 展示字段（可空）
    val chapterTitle: String? = null,
    val mangaTitle: String? = null,
    val pagesCount: Int? = null
)
