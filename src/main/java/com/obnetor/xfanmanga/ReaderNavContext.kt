package com.obnetor.xfanmanga

import com.obnetor.xfanmanga.data.manga.Chapter

/**
 * 阅读器所用的章节列表及当前章节下标。
 */
data class ReaderNavContext(
    val chapters: List<Chapter>,
    var index: Int,
)
