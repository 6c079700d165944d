package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obnetor.xfanmanga.data.manga.Manga
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

/**
 * 首页（推荐分页）
 * - 下拉刷新、轮播自动滚动、横向热门
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onItemClick: (manga: Manga) -> Unit,
    onPopularityClick: (PopularityBlock) -> Unit = {},
    autoScrollEnabled: Boolean = true,
    onLoadMore: () -> Unit = {},
    autoScrollInterval: Long = 5000
) {
    // 收集 UI 状态
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // 自动轮播状态
    val autoScrollState = rememberAutoScrollState(autoScrollInterval)

    // 主体布局
    val isRefreshing = uiState is HomeUiState.Loading
    // Refreshing mirrors the Loading state, so the indicator stops only when the view model leaves
    // Loading, whatever the outcome.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = isRefreshing)
    SwipeRefresh(
        state = swipeRefreshState,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 列表内容
            when (val state = uiState) {
                is HomeUiState.Loading -> {
                    // 轮播骨架
                    CarouselSkeleton(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    // 三个热门区块骨架
                    PopularSkeletonRow("最受欢迎", Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    // These skeleton rows stand in for the three sections shown once loading
                    // succeeds.
                    PopularSkeletonRow("精选", Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    PopularSkeletonRow("编辑推荐", Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    Spacer(Modifier.height(24.dp))
                }

                is HomeUiState.Error -> {
                    // 错误态（错误信息 + 重试）
                    Column(Modifier.fillMaxSize()) {
                        Spacer(Modifier.height(24.dp))
                        Text(
                            text = "加载失败：${state.message}",
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp)
                        )
                        Spacer(Modifier.height(12.dp))
                        TextButton(
                            onClick = { viewModel.refresh() },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        ) { Text("重试") }
                    }
                }

                is HomeUiState.Success -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp)
                    ) {
                        // 轮播区域
                        val carouselItems = state.recommended.take(10)
                        // Up to ten recommended items feed the carousel; with none, the carousel
                        // item is left out of the list entirely.
                        if (carouselItems.isNotEmpty()) {
                            item {
                                RecommendedCarousel(
                                    items = carouselItems,
                                    onItemClick = onItemClick,
                                    state = autoScrollState,
                                    autoScrollDelay = autoScrollInterval
                                )
                            }
                        }

                        // 先显示「最受欢迎」区块
                        item {
                            val targetName = "最受欢迎"
                            // The block is found by its displayed name; if the name from the data
                            // changes, the section silently disappears and the "more" action is
                            // dropped.
                            val popularBlock = state.heroBlocks.firstOrNull { block -> block.displayName == targetName }
                            val items = popularBlock?.items.orEmpty()
                            PopularSection(
                                title = targetName,
                                items = items,
                                onMoreClick = if (popularBlock != null) {
                                    { onPopularityClick(popularBlock) }
                                } else {
                                    // Passing null hides the "more" button in SectionHeader, so it
                                    // only appears when a matching block exists.
                                    null
                                },
                                onItemClick = onItemClick
                            )
                        }
                        item {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Text(
                                    text = "编辑推荐",
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    TextButton(
                                        onClick = { viewModel.reloadEditorsRandom() },
                                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)
                                    ) { Text("换一组") }
                                    Spacer(Modifier.width(8.dp))
                                    TextButton(
                                        onClick = { onPopularityClick(PopularityBlock(displayName = "editor", order = 0, items = state.editorsRecommended)) },
                                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)
                                    ) { Text("更多") }
                                }
                            }
                            // 编辑推荐：支持分页（最多两页，每页 2x2）
                            EditorsRecommendedGridPager(
                                items = state.editorsRecommended,
                                onItemClick = onItemClick
                            )
                        }
                        // 占位页：登录入口（采用胶囊样式，底部与系统导航栏留间距）
                        item {
                            LoginPromptCapsule(
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                                    .navigationBarsPadding(),
                                onLoginClick = {
                                    TODO("占位按钮：跳转到登录页")
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // 页面生命周期 & 自动滚动控制
    DisposableEffect(Unit) {
        // The carousel is told the page is visible when this composable enters composition and
        // hidden when it leaves, so auto-scroll does not keep running off screen.
        autoScrollState.onPageVisibilityChanged(true)
        onDispose { autoScrollState.onPageVisibilityChanged(false) }
    }
}

/** 登录占位胶囊：胶囊形状 */
@Composable
private fun LoginPromptCapsule(
    modifier: Modifier = Modifier,
    onLoginClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "推荐登录占位，求求你了登录一下吧 QAQ",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            // The text takes weight 1 so long text wraps and the button always keeps its full
            // width on the right.
            Button(onClick = onLoginClick) { Text("登录") }
        }
    }
}

// 局部说明：推荐页轮播卡，点击跳转
@Composable
fun RecommendedCarousel(
    items: List<Manga>,
    modifier: Modifier = Modifier,
    onItemClick: (Manga) -> Unit,
    state: AutoScrollState? = null,
    autoScrollDelay: Long = 3000L
) {
    val cardShape = RoundedCornerShape(16.dp)
    val cardElevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    val containerColor = MaterialTheme.colorScheme.surface
    Card(
        elevation = cardElevation,
        colors = CardDefaults.cardColors(
            containerColor = containerColor,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = cardShape
    ) {
        FeaturedCarousel4(
            items = items,
            state = state,
            autoScrollDelay = autoScrollDelay,
            onItemClick = onItemClick
        )
    }
}

/**
 * 编辑推荐网格（2x2 分页，最多两页）
 * - 每页固定 2 行 x 2 列；最多取 8 条切分为两页
 * - 超出 8 条不展示
 * - 每格：
 *   1) 顶部图片，固定 16:9
 *   2) 底部漫画名
 * - 间距：垂直 12.dp、水平 12.dp
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EditorsRecommendedGridPager(
    items: List<Manga>,
    modifier: Modifier = Modifier,
    onItemClick: (Manga) -> Unit,
) {
    // 限制最多两页，每页 4 项（2x2）
    val pages = items.take(8)
    // Returning early means an empty list renders nothing at all, not even the pager indicator or
    // spacer, so the header row above stands alone.
    if (pages.isEmpty()) return
    val pageSize = 4
    // Ceiling division over at most 8 items: 1–4 items give one page, 5–8 give two; e.g. 5 items
    // -> (5 + 3) / 4 = 2 pages. The cap to 2 matches the take(8) above.
    val pageCount = ((pages.size + pageSize - 1) / pageSize).coerceAtMost(2)
    // The page count is supplied as a lambda so the pager reads the current value; with at most
    // two pages the state never sees more than index 1.
    val pagerState = rememberPagerState(pageCount = { pageCount })

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            userScrollEnabled = pages.size >= 4
        ) { pageIndex ->
            val start = pageIndex * pageSize
            // The last page may be short: with 6 items, page 1 covers indices 4 until 6, so the
            // slice has two entries and the second row stays empty.
            val end = minOf(start + pageSize, pages.size)
            // subList is a view over pages; start is always below pages.size because pageIndex <
            // pageCount, so the range is valid.
            val slice = pages.subList(start, end)

            // 2x2 网格（非 LazyGrid，直接用 Row/Column）
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                // 第一行
                val row1 = slice.take(2)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Each card takes weight 1, so a full row splits the width in two equal
                    // columns minus the 12.dp gap.
                    row1.forEach { manga ->
                        EditorsItemCard(
                            manga = manga,
                            onItemClick = onItemClick,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // 补位（当本页不足 2 项时填充空白，保持列宽一致）
                    if (row1.size < 2) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                // 第二行
                val row2 = slice.drop(2)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    row2.forEach { manga ->
                        EditorsItemCard(
                            manga = manga,
                            onItemClick = onItemClick,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // With a lone card in a row, the weighted spacer keeps that card at half width
                    // instead of stretching across the row.
                    if (row2.size < 2) Spacer(Modifier.weight(1f))
                }
            }
        }

        // 分页指示（仅两页时显示）
        if (pageCount > 1) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            ) {
                for (i in 0 until pageCount) {
                    // currentPage follows the settled or nearest page, so the dot switches once
                    // the swipe passes the midpoint.
                    val on = i == pagerState.currentPage
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(8.dp)
                            .background(
                                color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                                shape = CircleShape
                            )
                    )
                }
            }
        } else {
            // 单页时维持与双页一致的外边距高度
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** 编辑推荐单个条目 */
@Composable
private fun EditorsItemCard(
    manga: Manga,
    modifier: Modifier = Modifier,
    onItemClick: (Manga) -> Unit
) {
    Column(
        modifier = modifier
            .clickable { onItemClick(manga) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 图片区：横版 16:9
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(manga.poster ?: manga.cover)
                .crossfade(true)
                .build(),
            contentDescription = manga.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )

        // 文本区
        Text(
            text = manga.title,
            modifier = Modifier.padding(top = 6.dp),
            maxLines = 1, // 仅单行
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// 局部说明：通用区块标题
@Composable
private fun SectionHeader(title: String, onMoreClick: (() -> Unit)?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        if (onMoreClick != null) {
            TextButton(
                onClick = onMoreClick,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)
            ) { Text("更多") }
        }
    }
}

// 局部说明：横向热门区
@Composable
private fun PopularSection(
    title: String,
    items: List<Manga>,
    onMoreClick: (() -> Unit)?,
    onItemClick: (Manga) -> Unit
) {
    // Empty sections render neither header nor row, so a missing hero block leaves no trace in the
    // list.
    if (items.isEmpty()) return
    SectionHeader(title, onMoreClick)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        itemsIndexed(
            items,
            key = { idx, it ->
                val base = it.documentId ?: it.id?.toString() ?: it.title
                "$base#$idx"
            }
        ) { idx, item ->
            PopularCard(item = item, allItems = items, index = idx, onClick = { onItemClick(item) })
        }
    }
}
