/*
 * Keeps a Compose-observable back stack with a tab root at the bottom and reader or manga-detail
 * pages stacked above it, along with state the screens read. Pushes, replacements and pops go
 * through the methods, which keep at least one entry on the stack. Leaving a reader clears its
 * chapter context and raises historyRefreshTick so observers can refresh.
 */
package com.obnetor.xfanmanga

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 主壳导航：底层为 Tab 的根入口，其上可堆叠阅读器/漫画详情等页。
 */
class MainNavigationController {
    /**
     * Starts with the Home tab; index 0 holds the tab root that switchTab replaces.
     */
    val navStack = mutableStateListOf<MainDestination>(MainDestination.Tab(MainTab.Home))

    /** 当前阅读器章节列表与下标；退出阅读器时清空 */
    var readerNavContext by mutableStateOf<ReaderNavContext?>(null)

    /**
     * The setter is private, so only popDestination raises this value, once for each reader page
     * that leaves the stack.
     */
    var historyRefreshTick by mutableIntStateOf(0)
        private set

    var accountRefreshTick by mutableIntStateOf(0)

    val canPop: Boolean
        get() = navStack.size > 1

    fun topDestination(): MainDestination = navStack.last()

    fun resetToTab(tab: MainTab) {
        navStack.clear()
        navStack.add(MainDestination.Tab(tab))
    }

    /**
     * Never removes the root, so a stack of size 1 stays unchanged.
     */
    fun popDestination() {
        if (!canPop) return
        val removed = navStack.removeLast()
        if (removed is MainDestination.Reader) {
            readerNavContext = null
            historyRefreshTick++
        }
    }

    fun push(destination: MainDestination) {
        navStack.add(destination)
    }

    fun replaceTop(destination: MainDestination) {
        if (navStack.isNotEmpty()) {
            navStack[navStack.lastIndex] = destination
        }
    }

    fun switchTab(tab: MainTab) {
        // Switching is ignored while any page sits above the root; for example, a stack of [Tab,
        // Reader] stays as it is.
        if (navStack.size != 1) return
        val current = navStack.firstOrNull() as? MainDestination.Tab
        if (current?.tab == tab) return
        navStack[0] = MainDestination.Tab(tab)
    }

    /**
     * Clears the old chapter context first. A reader already on top is replaced rather than
     * stacked, so opening one chapter after another leaves a single reader entry.
     */
    fun openReader(request: ReaderRequest) {
        readerNavContext = null
        val destination = MainDestination.Reader(request)
        val top = navStack.lastIndex
        if (navStack[top] is MainDestination.Reader) {
            navStack[top] = destination
        } else {
            navStack.add(destination)
        }
    }

    /**
     * Does nothing unless the top entry is a Reader, the same rule updateMangaDetailTitle follows.
     */
    fun updateReader(transform: (MainDestination.Reader) -> MainDestination.Reader) {
        val top = navStack.lastIndex
        val destination = navStack[top]
        if (destination is MainDestination.Reader) {
            navStack[top] = transform(destination)
        }
    }

    fun openMangaDetail(documentId: String, title: String?) {
        navStack.add(MainDestination.MangaDetail(documentId = documentId, title = title))
    }

    fun updateMangaDetailTitle(title: String?) {
        val top = navStack.lastIndex
        val destination = navStack[top]
        if (destination is MainDestination.MangaDetail) {
            navStack[top] = destination.copy(title = title)
        }
    }

    fun incrementAccountRefresh() {
        accountRefreshTick++
    }
}

/**
 * remember keeps one controller for the composition instead of creating a new one on each
 * recomposition.
 */
@Composable
fun rememberMainNavigationController(): MainNavigationController =
    remember { MainNavigationController() }
