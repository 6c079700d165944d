/*
 * Holds one manga record decoded by kotlinx.serialization, with nested tag, category, alias,
 * attribute and popularity objects.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so JSON missing any key still decodes, leaving
 * that property null.
 */
@Serializable
data class MangaNode(
    val id: Int? = null,
    val documentId: String? = null,
    val name: String? = null,
    val pinyinName: String? = null,
    val cover: String? = null,
    val poster: String? = null,
    val summary: String? = null,
    val lockStatus: String? = null,
    val tags: List<TagBrief>? = null,
    val category: CategoryBrief? = null,
    val aliases: List<AliasBrief>? = null,
    val attributes: MangaAttributes? = null,
    val popularity: PopularityNode? = null,
)
