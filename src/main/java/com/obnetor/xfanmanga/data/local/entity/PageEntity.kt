/*
 * Row of page_cache; the composite key allows one imageUrl per page number within each chapter.
 */
package com.obnetor.xfanmanga.data.local.entity

import androidx.room.Entity

@Entity(tableName = "page_cache", primaryKeys = ["chapterDocumentId", "pageNo"])
data class PageEntity(
    val chapterDocumentId: String,
    val pageNo: Int,
    val imageUrl: String
)
