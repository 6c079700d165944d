/*
 * Tracks a pager's auto-scroll flags as Compose state plus an isScrolling StateFlow, and builds
 * the suspend loop that advances pages. User pauses, visibility changes and enable toggles change
 * the flags, and the loop from createAutoScrollFunction rechecks them around every interval delay,
 * exiting once any flag blocks scrolling. scrollJob carries only the delayed resume after a user
 * pause, and both stopAutoScroll and cancel cancel it.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 自动滚动状态管理
 * 管理自动滚动的易失性状态，不持久化到偏好设置
 */
class AutoScrollState(
    initialIntervalMs: Long = 3000L,
    private val maxIntervalMs: Long = 5000L,
    private val minIntervalMs: Long = 3000L
) {
    // 自动滚动的间隔时间（毫秒）
    var intervalMs by mutableStateOf(initialIntervalMs.coerceIn(minIntervalMs, maxIntervalMs))
        private set

    // 是否启用自动滚动
    var isAutoScrollEnabled by mutableStateOf(true)
        private set

    // 是否正在自动滚动
    private val _isScrolling = MutableStateFlow(false)
    val isScrolling: StateFlow<Boolean> = _isScrolling.asStateFlow()

    // 是否因为用户操作而暂停
    var isPausedByUser by mutableStateOf(false)
        private set

    // 是否页面可见
    var isPageVisible by mutableStateOf(true)
        private set

    /**
     * Only resumeFromUserPause assigns it, and it cancels the previous job first, so at most one
     * delayed resume is pending.
     */
    private var scrollJob: Job? = null

    /**
     * 设置自动滚动间隔
     */
    fun setInterval(intervalMs: Long) {
        // Clamps into range, so with the defaults 1000 becomes 3000 and 8000 becomes 5000;
        // coerceIn throws if minIntervalMs exceeds maxIntervalMs.
        this.intervalMs = intervalMs.coerceIn(minIntervalMs, maxIntervalMs)
    }

    /**
     * 启用自动滚动
     */
    fun enableAutoScroll() {
        // Neither clears a user pause nor touches isScrolling.
        isAutoScrollEnabled = true
    }

    /**
     * 禁用自动滚动
     */
    fun disableAutoScroll() {
        isAutoScrollEnabled = false
        stopAutoScroll()
    }

    /**
     * 用户交互导致暂停
     */
    fun pauseByUser() {
        isPausedByUser = true
        // Also drops a pending delayed resume, so the next resumeFromUserPause waits the full
        // delay again.
        stopAutoScroll()
    }

    /**
     * 启动用户交互暂停延迟恢复
     */
    fun resumeFromUserPause(delayMs: Long = 2000L, scope: kotlinx.coroutines.CoroutineScope) {
        // While disabled or hidden, nothing is scheduled and the pause stays set.
        if (isAutoScrollEnabled && isPageVisible) {
            scrollJob?.cancel()
            scrollJob = scope.launch {
                kotlinx.coroutines.delay(delayMs)
                if (isPausedByUser) {
                    isPausedByUser = false
                    // Only flips the flow; no page-advancing loop is started here.
                    _isScrolling.value = true
                }
            }
        }
    }

    /**
     * 页面可见性变化
     */
    fun onPageVisibilityChanged(isVisible: Boolean) {
        val wasVisible = isPageVisible
        isPageVisible = isVisible

        // Acts only on real transitions; reporting the same visibility twice just stores it.
        if (!isVisible && wasVisible) {
            // 页面不可见，停止自动滚动
            // A delayed resume cancelled here ends the user pause, so scrolling starts again
            // when the page is shown.
            if (isPausedByUser && scrollJob?.isActive == true) isPausedByUser = false
            stopAutoScroll()
        } else if (isVisible && !wasVisible && !isPausedByUser && isAutoScrollEnabled) {
            // 页面可见，恢复自动滚动
            _isScrolling.value = true
        }
    }

    /**
     * 停止自动滚动
     */
    private fun stopAutoScroll() {
        scrollJob?.cancel()
        _isScrolling.value = false
    }

    /**
     * 取消所有操作
     */
    fun cancel() {
        // Same effect as stopAutoScroll but public; the enabled and pause flags stay as they are.
        scrollJob?.cancel()
        _isScrolling.value = false
    }

    /**
     * 创建自动滚动的挂起函数
     */
    fun createAutoScrollFunction(
        pageCount: Int,
        onPageChange: (Int) -> Unit
    ): suspend () -> Unit = {
        if (isAutoScrollEnabled && isPageVisible && !isPausedByUser && pageCount > 1) {
            // With pageCount 0 or 1 this is never reached and isScrolling ends false at once;
            // cancelling scrollJob does not stop this loop, only the flag checks around each delay
            // do.
            while (isAutoScrollEnabled && isPageVisible && !isPausedByUser) {
                _isScrolling.value = true
                kotlinx.coroutines.delay(intervalMs)
                if (isAutoScrollEnabled && isPageVisible && !isPausedByUser) {
                    // The callback always receives -1.
                    onPageChange(-1) // 通过回调触发翻页
                }
            }
        }
        _isScrolling.value = false
    }
}

/**
 * 创建记住的 AutoScrollState
 */
@Composable
fun rememberAutoScrollState(
    initialIntervalMs: Long = 3000L,
    maxIntervalMs: Long = 5000L,
    minIntervalMs: Long = 3000L
): AutoScrollState {
    // With no remember keys, the instance is built once per composition position and later
    // parameter changes are ignored.
    return remember {
        AutoScrollState(
            initialIntervalMs = initialIntervalMs,
            maxIntervalMs = maxIntervalMs,
            minIntervalMs = minIntervalMs
        )
    }
}
