package com.obnetor.xfanmanga

/**
 * 触发「进入阅读器」时打开的章节请求。
 */
data class ReaderRequest(
    val mangaDocumentId: String,
    val chapterDocumentId: String,
    val pagesCount: Int,
    val chapterTitle: String?,
    /** 进入阅读器时的漫画展示名 */
    val mangaTitle: String? = null,
    /** 首次进入时跳转的页码（0 基） */
    val initialPageIndex: Int = 0,
)
