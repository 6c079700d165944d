package com.obnetor.xfanmanga.data.chapter

/**
 * Represents cache statistics
 */
data class CacheStats(
    val totalPages: Long,
    val estimatedSizeBytes: Long,
    val estimatedSizeMB: Double
)
