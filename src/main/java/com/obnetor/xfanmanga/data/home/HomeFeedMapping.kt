/*
 * Converts a network home-feed payload into the domain HomeFeed. Any list missing from the payload
 * becomes empty, and so do all three popular lists when the whole popular block is absent. Each
 * node is mapped to a Manga and nameless nodes are dropped, so a list can shrink but keeps its
 * order.
 */
package com.obnetor.xfanmanga.data.home

import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.data.manga.Popularity
import com.obnetor.xfanmanga.data.network.dto.HomeFeedMangaNode
import com.obnetor.xfanmanga.data.network.dto.HomeFeedPayload

internal fun HomeFeedPayload.toDomain(): HomeFeed {
    return HomeFeed(
        recommended = recommended.orEmpty().mapNotNull { it.toManga() },
        recent = recent.orEmpty().mapNotNull { it.toManga() },
        daily = popular?.daily.orEmpty().mapNotNull { it.toManga() },
        weekly = popular?.weekly.orEmpty().mapNotNull { it.toManga() },
        monthly = popular?.monthly.orEmpty().mapNotNull { it.toManga() }
    )
}

// Nodes without a name are skipped.
private fun HomeFeedMangaNode.toManga(): Manga? {
    val safeName = name ?: return null
    // Feed-derived manga always have a null id and empty tags, and popularity stays null when the
    // node has none.
    return Manga(
        id = null,
        documentId = documentId,
        title = safeName,
        cover = cover,
        poster = poster,
        categoryName = categoryName,
        summary = summary,
        lockStatus = lockStatus,
        tags = emptyList(),
        popularity = popularity?.let { popularity ->
            Popularity(
                daily = popularity.daily,
                weekly = popularity.weekly,
                monthly = popularity.monthly
            )
        },
        latestChapterTitle = latestChapterTitle,
        latestChapterUpdatedAt = latestChapterUpdatedAt,
        latestChapterDocumentId = latestChapterDocumentId
    )
}
