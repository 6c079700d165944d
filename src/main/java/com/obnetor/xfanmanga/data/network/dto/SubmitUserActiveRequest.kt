package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/** 提交用户操作的请求 body */
@Serializable
data class SubmitUserActiveRequest(
    val mangaDocumentId: String,
    val category: String,
    val action: String = "toggle",
)
