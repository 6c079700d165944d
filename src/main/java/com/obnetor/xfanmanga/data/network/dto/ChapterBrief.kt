package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 章节简要 DTO
 */
@Serializable
data class ChapterBrief(
    val documentId: String? = null,
    val title: String? = null,
    val pagesCount: Int? = null,
)
