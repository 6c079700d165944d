/*
 * Holds one manga's identifiers, images, category and optional metadata; only title is non-null.
 */
package com.obnetor.xfanmanga.data.manga

/**
 * Fields from summary onward default to null or an empty tag list, so callers may omit them.
 */
data class Manga(
    val id: Int?,
    val documentId: String?,
    val title: String,
    val cover: String?,
    val poster: String?,
    val categoryName: String?,
    val summary: String? = null,
    val lockStatus: String? = null,
    val tags: List<TagRef> = emptyList(),
    val popularity: Popularity? = null,
    val latestChapterTitle: String? = null,
    val latestChapterUpdatedAt: String? = null,
    val latestChapterDocumentId: String? = null,
)
