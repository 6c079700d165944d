/*
 * Serializable holder of daily, weekly and monthly manga lists; any key missing from the input
 * decodes as null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedPopularSection(
    val daily: List<HomeFeedMangaNode>? = null,
    val weekly: List<HomeFeedMangaNode>? = null,
    val monthly: List<HomeFeedMangaNode>? = null,
)
