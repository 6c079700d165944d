/*
 * Holds a chapter's ids, optional title and index, and its pages.
 */
package com.obnetor.xfanmanga.data.chapter

data class ChapterContent(
    val id: Int?,
    val documentId: String,
    val title: String?,
    val index: Int?,
    val pages: List<Page>
)
