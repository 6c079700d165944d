package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/** 提交评分的请求 body */
@Serializable
data class SubmitRatingRequest(
    val mangaDocumentId: String,
    val score: Int,
)
