/*
 * Carries one chapter page's identifiers, text and image value through kotlinx.serialization.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let input that lacks any of these keys still decode.
 */
@Serializable
data class ChapterPageNode(
    val pageNo: Int? = null,
    val id: Int? = null,
    val documentId: String? = null,
    val title: String? = null,
    val altText: String? = null,
    val image: String? = null
)
