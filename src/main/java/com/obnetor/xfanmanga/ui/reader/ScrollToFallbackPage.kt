package com.obnetor.xfanmanga.ui.reader

import androidx.compose.foundation.pager.PagerState

// Animates the pager to the fallback chapter-local page index.
internal suspend fun ScrollToFallbackPage(pagerState: PagerState, fallbackLocalIndex: Int) {
    // Same animated scroll as the local case, aimed at the fallback index.
    pagerState.animateScrollToPage(fallbackLocalIndex)
}
