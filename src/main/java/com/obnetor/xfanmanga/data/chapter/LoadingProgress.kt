/*
 * Holds loaded and total counts for pages and batches, deriving each fraction and returning 0 when
 * its total is zero.
 */
package com.obnetor.xfanmanga.data.chapter

data class LoadingProgress(
    val loadedPages: Int,
    val totalPages: Int,
    val loadedBatches: Int,
    val totalBatches: Int,
    val isFullyLoaded: Boolean
) {
    /**
     * Example: 30 of 120 pages gives 0.25.
     */
    val progress: Float
        get() = if (totalPages > 0) loadedPages.toFloat() / totalPages else 0f

    val batchProgress: Float
        get() = if (totalBatches > 0) loadedBatches.toFloat() / totalBatches else 0f
}
