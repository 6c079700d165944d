/*
 * Serializable model of one chapter's details, with its pages held as nested nodes.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding still succeeds when a key is missing.
 */
@Serializable
data class ChapterDetailNode(
    val id: Int? = null,
    val documentId: String? = null,
    val title: String? = null,
    val index: Int? = null,
    val pages: List<ChapterPageNode>? = null,
)
