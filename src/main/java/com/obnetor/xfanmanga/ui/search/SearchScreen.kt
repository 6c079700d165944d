/*
 * Renders the area below the shared search bar from SearchViewModel.state. A blank query shows the
 * history list and wires its actions straight to the view model's handlers. Any other query shows
 * exactly one of four views: spinner, error, empty message or result grid. A result tap is passed
 * up unchanged through onMangaClick.
 */
package com.obnetor.xfanmanga.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.ui.components.SearchHistoryContainer
import com.obnetor.xfanmanga.ui.manga.MangaGrid

/**
 * 搜索页内容。输入框在顶部栏（与本页共用同一个 SearchViewModel），这里只显示：
 * - 查询为空：搜索历史（点选再次搜索、单条删除、清空全部）
 * - 查询非空：搜索结果网格；点击结果交给 onMangaClick（调用方清空查询并打开详情）
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onMangaClick: (Manga) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // isBlank also counts a query of only spaces. The early return means no result view shows,
    // even if items or an error are left over from an earlier search.
    if (state.query.isBlank()) {
        SearchHistoryContainer(
            modifier = Modifier.padding(vertical = 16.dp),
            recents = state.recent,
            onSelect = viewModel::onSelectRecent,
            onClearAll = viewModel::onClearRecents,
            onRemove = viewModel::onRemoveRecent,
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 已有结果时的刷新进度
        if (state.loading && state.items.isNotEmpty()) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        when {
            // The spinner replaces the content only when nothing has been found yet; with existing
            // results, the bar above shows and the grid stays.
            state.loading && state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // Checked before items, so an error hides results that were already loaded; this view
            // offers no retry.
            state.error != null -> {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = "搜索失败：${state.error}",
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Loading with no items was handled above, so this branch means a search that finished
            // without error and returned nothing.
            state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "没有找到相关作品",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            else -> {
                MangaGrid(
                    items = state.items,
                    modifier = Modifier.fillMaxSize(),
                    onClick = onMangaClick
                )
            }
        }
    }
}
