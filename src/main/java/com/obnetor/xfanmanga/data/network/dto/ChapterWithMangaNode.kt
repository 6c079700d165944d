/*
 * Serializable chapter record with a nested MangaNode; every field defaults to null when absent.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChapterWithMangaNode(
    val id: Int? = null,
    val documentId: String? = null,
    val title: String? = null,
    val index: Int? = null,
    val manga: MangaNode? = null,
)
