package com.obnetor.xfanmanga.ui.reader

import androidx.compose.foundation.pager.PagerState

// Animates the pager to a chapter-local page index.
internal suspend fun ScrollToLocalPage(pagerState: PagerState, localIndex: Int) {
    // Animates rather than jumps; the call suspends until the scroll ends or is cancelled.
    pagerState.animateScrollToPage(localIndex)
}
