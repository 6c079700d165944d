package com.obnetor.xfanmanga.ui.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.ui.components.NetworkErrorView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.ui.manga.MangaGrid
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 分类浏览页
 * - 三行筛选：分类（含「全部」）、解锁状态（UnlockFilter）、排序（SortOption）；任一变化都从第一页重新加载
 * - 漫画网格，滑到末尾加载下一页
 * - 加载失败显示错误和「重试」
 */
@Composable
fun CategoryExploreScreen(
    viewModel: CategoryExploreViewModel,
    onMangaClick: (Manga) -> Unit,
) {
    // 只有这里启动加载：先取分类，再取第一页
    LaunchedEffect(viewModel) { viewModel.init() }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val gridState = rememberLazyGridState()

    // 最后一个条目可见、且没有加载中或错误、还有下一页时加载下一页；每页加载完仍在末尾会继续加载
    LaunchedEffect(gridState) {
        snapshotFlow {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            val atEnd = info.totalItemsCount > 0 && last >= info.totalItemsCount - 1
            atEnd && !state.loading && state.error == null && state.hasMore
        }
            .distinctUntilChanged()
            .collect { atEnd -> if (atEnd) viewModel.loadNextPage() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 分类：null 表示全部
        FilterRow {
            item(key = "all") {
                FilterChip(
                    selected = state.selectedCategory == null,
                    onClick = { viewModel.selectCategory(null) },
                    label = { Text("全部") }
                )
            }
            items(state.categories, key = { "cat-${it.documentId ?: it.id ?: it.name}" }) { category ->
                FilterChip(
                    selected = state.selectedCategory == category,
                    onClick = { viewModel.selectCategory(category) },
                    label = { Text(category.name) }
                )
            }
        }
        // 解锁状态
        FilterRow {
            items(UnlockFilter.entries, key = { "unlock-${it.name}" }) { filter ->
                FilterChip(
                    selected = state.unlock == filter,
                    onClick = { viewModel.setUnlock(filter) },
                    label = { Text(filter.label()) }
                )
            }
        }
        // 排序
        FilterRow {
            items(SortOption.entries, key = { "sort-${it.name}" }) { option ->
                FilterChip(
                    selected = state.sort == option,
                    onClick = { viewModel.setSort(option) },
                    label = { Text(option.label) }
                )
            }
        }

        if (state.loading && state.items.isNotEmpty()) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // 已有内容时的错误（如下一页失败）：保留网格，给出重试
        if (state.error != null && state.items.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = state.error ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.refresh() }) { Text("重试") }
            }
        }

        when {
            state.error != null && state.items.isEmpty() -> {
                NetworkErrorView(
                    message = state.error ?: "加载失败",
                    onRetry = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize()
                )
            }

            state.loading && state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无作品", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            else -> {
                MangaGrid(
                    items = state.items,
                    modifier = Modifier.fillMaxSize(),
                    onClick = onMangaClick,
                    state = gridState
                )
            }
        }
    }
}

/** 一行横向滚动的筛选标签。 */
@Composable
private fun FilterRow(content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

/** 解锁筛选的显示文字；「全部状态」不带筛选条件。 */
private fun UnlockFilter.label(): String = when (this) {
    UnlockFilter.All -> "全部状态"
    UnlockFilter.Free -> "免费"
    UnlockFilter.VIP -> "VIP"
    UnlockFilter.Locked -> "锁定"
}
