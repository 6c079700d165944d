/*
 * Shows the daily, weekly and monthly rankings as tabs over a single lazy list. Everything shown
 * comes from RankingViewModel.uiState. Tab taps, retry, scroll position and the footer button all
 * call back into the view model, which owns the selected type, loading, error and switch-hint
 * flags. Scroll detection reports when the list reaches or leaves the bottom, which drives the
 * hint and the preload of the next ranking. The body then picks one of four views: first load,
 * error with no data, empty, or the list.
 */
package com.obnetor.xfanmanga.ui.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.ui.components.NetworkErrorView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.ui.manga.MangaDetailViewModel
import com.obnetor.xfanmanga.ui.ranking.utils.rememberScrollDetectionState

/**
 * 排行榜（日榜 / 周榜 / 月榜）
 * - 顶部 Tab 切换榜单；列表按名次排列，前三名高亮
 * - 滑到底部时提示切换到下一个榜单（月榜为最后一个）
 * - 加载失败可重试；点击条目先预加载详情（mangaRepository），再交给 onItemClick(documentId)
 */
@Composable
fun RankingScreen(
    viewModel: RankingViewModel,
    onItemClick: (documentId: String) -> Unit,
    mangaRepository: MangaRepository,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen does not react to state changes while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // One list state is shared by all three rankings, which is why the selectedType effect below
    // must scroll it back to item 0 on every switch.
    val listState = rememberLazyListState()
    // Read once per recomposition, so the preload effect, the scroll detector and the list all
    // work on the same list.
    val ranking = state.currentRanking

    // 切换榜单后回到列表顶部
    LaunchedEffect(state.selectedType) { listState.scrollToItem(0) }

    // 榜单加载后预加载前三名的详情，打开详情页时可直接命中缓存
    LaunchedEffect(ranking) {
        // take(3) runs before the blank-id filter, so a blank id in the first three places means
        // fewer preloads; the fourth entry is never used in its place.
        ranking.take(3).filter { it.id.isNotBlank() }.forEach {
            MangaDetailViewModel.preloadDetail(mangaRepository, it.id)
        }
    }

    // 到底时显示切换提示，离开底部时收起；接近底部时预加载下一个榜单
    rememberScrollDetectionState(
        listState = listState,
        itemCount = ranking.size,
        onScrollToBottom = { atBottom ->
            viewModel.updateBottomState(atBottom)
            if (atBottom) viewModel.showSwitchHint() else viewModel.hideSwitchHint()
        },
        onNearBottom = { viewModel.preloadNextRanking() }
    )

    Column(modifier = Modifier.fillMaxSize()) {
        // selectedTabIndex is the enum ordinal, so the tabs must be emitted in RankingType.entries
        // order, as the loop below does.
        PrimaryTabRow(selectedTabIndex = state.selectedType.ordinal) {
            // Each tab first hides the switch hint and only then selects its type, so the previous
            // list's bottom hint is cleared before the new ranking takes over.
            RankingType.entries.forEach { type ->
                Tab(
                    selected = type == state.selectedType,
                    onClick = {
                        viewModel.hideSwitchHint()
                        viewModel.selectRankingType(type)
                    },
                    text = { Text(type.toRankTab().title) }
                )
            }
        }

        // 已有数据时的刷新进度
        if (state.isLoading && state.hasData) {
            // Shown only when a refresh runs over data already on screen; a first load gets the
            // centred spinner instead.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        when {
            // Branch order matters: loading without data is checked before error, so a retry that
            // starts loading replaces the error view with the spinner even while error is still
            // set.
            state.isLoading && !state.hasData -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // Reached only when not loading and nothing is shown. When data exists, the same error
            // appears as a row at the top of the list instead.
            state.error != null && !state.hasData -> {
                NetworkErrorView(
                    message = state.error ?: "加载失败",
                    onRetry = { viewModel.retry() },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Checked only after the loading and error-without-data cases, so the empty message
            // never hides a spinner or an error view.
            state.isEmpty -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无排行数据", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            else -> {
                // The list holds an optional error row, then the entries, then the footer. Each
                // item has a distinct key, so Compose can keep item state and scroll position when
                // the content changes.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // 有旧数据时加载失败：保留列表，顶部给出重试
                    state.error?.let { message ->
                        item(key = "error") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = message,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                FilledTonalButton(onClick = { viewModel.retry() }) { Text("重试") }
                            }
                        }
                    }
                    // The key joins rank and id, e.g. rank 1 with id "abc" gives "1#abc". Keys
                    // stay unique even when ids repeat or are blank, as long as the ranks differ;
                    // duplicate keys would make LazyColumn throw.
                    items(ranking, key = { "${it.rank}#${it.id}" }) { item ->
                        RankingItemRow(item = item, onClick = {
                            if (item.id.isNotBlank()) {
                                // The preload starts before onItemClick navigates. A row with a
                                // blank id does nothing when tapped, not even navigation.
                                MangaDetailViewModel.preloadDetail(mangaRepository, item.id)
                                onItemClick(item.id)
                            }
                        })
                    }
                    // The footer is the last list item whenever the list is shown, whether or not
                    // the error row is present.
                    item(key = "switch-hint") {
                        SwitchHintFooter(
                            state = state,
                            onSwitch = { viewModel.switchToNextRanking() }
                        )
                    }
                }
            }
        }
    }
}

/** 列表末尾：切换到下一个榜单的提示；月榜之后没有下一个榜单。 */
@Composable
private fun SwitchHintFooter(state: RankingUiState, onSwitch: () -> Unit) {
    // A targetRankingType, when set, takes precedence over the type that follows the current one.
    // next stays null when neither gives a type.
    val next = state.targetRankingType ?: state.getNextRankingType(state.selectedType)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The switch UI needs both canSwitchToNext and a non-null next; otherwise only the plain
        // end-of-list text shows, with no way to switch.
        if (state.canSwitchToNext() && next != null) {
            val nextTitle = next.toRankTab().title
            // After the bottom is reached, the hint becomes an explicit button. Before that, a
            // clickable line invites further scrolling, and tapping it switches as well.
            if (state.isShowingSwitchHint) {
                Text(
                    text = "已经到底了",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                FilledTonalButton(onClick = onSwitch, modifier = Modifier.padding(top = 8.dp)) {
                    Text("切换到$nextTitle")
                }
            } else {
                Text(
                    text = "继续上滑查看$nextTitle",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable(onClick = onSwitch)
                )
            }
        } else {
            Text(
                text = "已经到底了",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** 单个排行条目：名次、封面、标题、分类和简介；前三名的名次用主题色加粗。 */
@Composable
private fun RankingItemRow(item: RankingMangaItem, onClick: () -> Unit) {
    // Any rank of 3 or less is highlighted; for ranks starting at 1, that means exactly the first
    // three rows.
    val isTopThree = item.rank <= 3
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.rank.toString(),
            modifier = Modifier.width(32.dp),
            color = if (isTopThree) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isTopThree) FontWeight.Bold else FontWeight.Normal,
            style = if (isTopThree) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        // A blank cover URL is passed to Coil as null data rather than as an empty string. The
        // surfaceVariant background stays visible behind the clipped 64×86 dp area.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(item.coverUrl.ifBlank { null })
                .crossfade(true)
                .build(),
            contentDescription = item.title,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(width = 64.dp, height = 86.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
        // weight(1f) gives the text whatever width is left after the 32 dp rank and the 8 dp + 64
        // dp cover, so long titles get an ellipsis instead of widening the row.
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f)
        ) {
            Text(
                text = item.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = item.category,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp)
            )
            // A blank description is skipped entirely, so the row reserves no space or top padding
            // for it.
            if (item.description.isNotBlank()) {
                Text(
                    text = item.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/** RankingType 与 RankTab 一一对应，标题取自 RankTab。 */
private fun RankingType.toRankTab(): RankTab = when (this) {
    // The when has no else branch, so adding a RankingType without mapping it to a RankTab fails
    // to compile.
    RankingType.DAILY -> RankTab.Daily
    RankingType.WEEKLY -> RankTab.Weekly
    RankingType.MONTHLY -> RankTab.Monthly
}
