/*
 * Home feed response with three optional manga sections and metadata, each defaulting to null when
 * its key is missing.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedPayload(
    val recommended: List<HomeFeedMangaNode>? = null,
    val popular: HomeFeedPopularSection? = null,
    val recent: List<HomeFeedMangaNode>? = null,
    val meta: HomeFeedMeta? = null,
)
