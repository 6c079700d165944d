/*
 * Row of chapter_cache keyed by documentId; title and index may be null.
 */
package com.obnetor.xfanmanga.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chapter_cache")
data class ChapterEntity(
    @PrimaryKey val documentId: String,
    val title: String?,
    val index: Int?
)
