/*
 * Describes one batch of pages by its index, page range and size.
 */
package com.obnetor.xfanmanga.data.chapter

data class PageBatch(
    val batchIndex: Int,
    val startPage: Int,
    val endPage: Int,
    val pageSize: Int
)
