/*
 * Watches a lazy list's scroll position and item count, keeping the last bottom result so
 * onScrollToBottom fires only when it changes, while onNearBottom fires on every scroll step past
 * the preload point.
 */
package com.obnetor.xfanmanga.ui.ranking.utils

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun rememberScrollDetectionState(
    listState: LazyListState,
    itemCount: Int,
    onScrollToBottom: (Boolean) -> Unit,
    onNearBottom: () -> Unit
) {
    // Starts false and survives recomposition, so a list that opens at its bottom reports true
    // once.
    var isAtBottom by remember { mutableStateOf(false) }
    
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        val atBottom = RankingScrollDetector.isAtBottom(listState, itemCount)
        if (atBottom != isAtBottom) {
            isAtBottom = atBottom
            onScrollToBottom(atBottom)
        }
        
        if (RankingScrollDetector.isNearBottom(listState, itemCount)) {
            onNearBottom()
        }
    }
    
    // 处理列表内容变化的情况
    LaunchedEffect(itemCount) {
        // Rechecks the bottom state when items change without any scroll, such as a loaded page
        // pushing the end away.
        val atBottom = RankingScrollDetector.isAtBottom(listState, itemCount)
        if (atBottom != isAtBottom) {
            isAtBottom = atBottom
            onScrollToBottom(atBottom)
        }
    }
}
