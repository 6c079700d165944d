package com.obnetor.xfanmanga.ui.mine

/**
 * One reading-history row: the saved progress of a manga, without its timestamp.
 * pagesCount is null when the reader did not know the chapter length; such a row cannot be reopened.
 */
data class HistoryItem(
    val mangaDocumentId: String,
    val chapterDocumentId: String,
    val chapterTitle: String?,
    val mangaTitle: String?,
    val lastPageIndex: Int,
    val pagesCount: Int?,
)
