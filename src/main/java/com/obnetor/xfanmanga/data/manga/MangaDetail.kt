package com.obnetor.xfanmanga.data.manga

/**
 * Unlike Manga, documentId is non-null here. Tags are plain strings, not TagRef, and relatedSeries
 * defaults to empty. author, platform and dayUpdate are null when the server does not send them.
 */
data class MangaDetail(
    val id: Int?,
    val documentId: String,
    val title: String,
    val summary: String?,
    val coverUrl: String?,
    val posterUrl: String?,
    val categoryName: String?,
    val ratingAverage: Double?,
    val ratingCount: Int?,
    val popularity: Popularity?,
    val tags: List<String>,
    val chapters: List<Chapter>,
    val relatedSeries: List<Manga> = emptyList(),
    val author: String? = null,
    val platform: String? = null,
    val dayUpdate: String? = null,
)
