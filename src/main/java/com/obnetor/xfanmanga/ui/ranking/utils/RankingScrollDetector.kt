/*
 * Compares the last visible index of a lazy list with its item count to report end-of-list and
 * preload positions.
 */
package com.obnetor.xfanmanga.ui.ranking.utils

import androidx.compose.foundation.lazy.LazyListState

object RankingScrollDetector {
    fun isAtBottom(listState: LazyListState, itemCount: Int, threshold: Int = 1): Boolean {
        if (itemCount == 0) return false
        
        val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        val lastIndex = lastVisibleItem?.index ?: 0
        
        // With 20 items and threshold 1, only index 19 counts as the bottom.
        return lastIndex >= itemCount - threshold
    }
    
    fun isNearBottom(listState: LazyListState, itemCount: Int, preloadThreshold: Float = 0.8f): Boolean {
        if (itemCount == 0) return false
        
        val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        val lastIndex = lastVisibleItem?.index ?: 0
        // For example, 50 items at 0.8 gives 40, so index 40 onward counts as near.
        val preloadIndex = (itemCount * preloadThreshold).toInt()
        
        return lastIndex >= preloadIndex
    }
}
