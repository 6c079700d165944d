/*
 * Records a chapter and page position; pagesCount may be null, pageNumber not.
 */
package com.obnetor.xfanmanga.ui.manga

data class LastReading(
    val chapterDocId: String,
    val chapterTitle: String,
    val pageNumber: Int,
    val pagesCount: Int?,
)
