package com.obnetor.xfanmanga.data.manga

import com.obnetor.xfanmanga.data.network.dto.MangaDetailNode

/**
 * Maps a detail node to the domain model, turning missing title and document id into empty strings
 * so callers never see null there.
 */
private fun MangaDetailNode.toDetail(): MangaDetail {
    val detailTitle = title.orEmpty()
    val detailDocumentId = documentId.orEmpty()
    val categoryName = category?.name
    // Unnamed and blank tags are dropped, so the list may be shorter than the source tags.
    val tagNames = tags?.mapNotNull { it.name }?.filter { it.isNotBlank() }.orEmpty()
    // Chapters without a title are skipped entirely rather than given a placeholder.
    val chapterList = chapters?.mapNotNull { brief ->
        brief.title?.let { Chapter(documentId = brief.documentId, title = it, pagesCount = brief.pagesCount) }
    }.orEmpty()
    val relatedList = relatedSeries?.mapNotNull { node ->
        val mangaName = node.name ?: node.attributes?.name ?: return@mapNotNull null
        Manga(
            id = node.id,
            documentId = node.documentId,
            title = mangaName,
            coverUrl = node.cover ?: node.attributes?.cover,
            posterUrl = node.poster ?: node.attributes?.poster,
            categoryName = node.category?.name,
            summary = node.summary ?: node.attributes?.summary,
            lockStatus = node.lockStatus ?: node.attributes?.lockStatus,
            tags = (node.tags ?: emptyList()).map { TagRef(documentId = it.documentId, name = it.name) },
            popularity = node.popularity?.let { Popularity(it.daily, it.weekly, it.monthly) }
        )
    }.orEmpty()

    return MangaDetail(
        id = id,
        documentId = detailDocumentId,
        title = detailTitle,
        summary = summary,
        coverUrl = cover,
        posterUrl = poster,
        categoryName = categoryName,
        ratingAverage = ratingAverage,
        ratingCount = ratingCount,
        popularity = popularity?.let { Popularity(it.daily, it.weekly, it.monthly) },
        tagNames = tagNames,
        chapters = chapterList,
        related = relatedList
    )
}
