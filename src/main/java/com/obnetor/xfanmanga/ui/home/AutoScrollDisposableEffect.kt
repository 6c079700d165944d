package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result 清理自动轮播。
 */
private class AutoScrollDisposableEffect(
    private val autoScrollState: AutoScrollState,
) : DisposableEffectResult {
    /**
     * Stopping the carousel when the effect leaves composition keeps its auto-scroll from running
     * against a screen that is gone.
     */
    override fun dispose() {
        autoScrollState.cancel()
    }
}
