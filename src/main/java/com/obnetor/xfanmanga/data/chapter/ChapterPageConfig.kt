package com.obnetor.xfanmanga.data.chapter

/**
 * Defaults give batches of 40 pages; ChapterPageManager reads neither firstBatchSize nor
 * maxCachedBatches.
 */
data class ChapterPageConfig(
    val firstBatchSize: Int = 30,     // 首批加载页数
    val batchSize: Int = 40,          // 每批加载页数
    val maxCachedBatches: Int = 3,    // 内存中最多保留的批次数
    val preloadDistance: Int = 1,     // 预加载距离（批次数）
    val preloadTriggerPages: Int = 10, // 距离边界多少页时触发预加载
    val maxBatchSize: Int = 100       // 单批最大页数
)
