/*
 * Describes a manga's detail record as decoded by kotlinx.serialization. Every field is nullable
 * and defaults to null, so keys absent from the payload decode as null instead of failing.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "name" is read into title. The other properties use their own names as keys.
 */
@Serializable
data class MangaDetailNode(
    val id: Int? = null,
    val documentId: String? = null,
    @SerialName("name") val title: String? = null,
    val summary: String? = null,
    val cover: String? = null,
    val poster: String? = null,
    val ratingAverage: Double? = null,
    val ratingCount: Int? = null,
    val tags: List<TagBrief>? = null,
    val category: CategoryDetail? = null,
    val popularity: PopularityNode? = null,
    val chapters: List<ChapterBrief>? = null,
    val relatedSeries: List<MangaNode>? = null,
    val author: String? = null,
    val platform: String? = null,
    val dayUpdate: String? = null
)
