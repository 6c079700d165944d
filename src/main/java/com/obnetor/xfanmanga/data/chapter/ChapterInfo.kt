/*
 * Holds a chapter's ids, optional title and index, with no pages.
 */
package com.obnetor.xfanmanga.data.chapter

data class ChapterInfo(
    val id: Int?,
    val documentId: String,
    val title: String?,
    val index: Int?
)
