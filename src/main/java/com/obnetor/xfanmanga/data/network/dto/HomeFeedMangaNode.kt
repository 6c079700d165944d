/*
 * Models one manga entry of a home feed response for kotlinx.serialization, with a nested
 * popularity object and the latest chapter's fields kept as plain strings.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input decodes as null instead of
 * failing.
 */
@Serializable
data class HomeFeedMangaNode(
    val documentId: String? = null,
    val name: String? = null,
    val summary: String? = null,
    val cover: String? = null,
    val poster: String? = null,
    val categoryName: String? = null,
    val lockStatus: String? = null,
    val popularity: HomeFeedPopularityNode? = null,
    val latestChapterTitle: String? = null,
    val latestChapterUpdatedAt: String? = null,
    val latestChapterDocumentId: String? = null
)
