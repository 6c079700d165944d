/*
 * Builds the home page from the view model's UI state and routes taps, login, retries,
 * pull-to-refresh and "show more" to the callbacks passed in. HomeScreen wraps everything in a
 * swipe-refresh container and picks a loading view, an error view or a lazy list of sections from
 * the current state. One auto-scroll state is created per screen, passed down to the carousel item
 * and cancelled when the screen leaves composition. The editors' grid pager splits up to eight
 * items into 2x2 pages with dot indicators. The popular section draws a header and a horizontally
 * scrolling row of cards.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.runtime.remember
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
import com.obnetor.xfanmanga.ui.components.LoadingView
import com.obnetor.xfanmanga.ui.components.NetworkErrorView
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

/**
 * 首页（推荐分页）
 * - 下拉刷新、轮播自动滚动、横向热门
 * - 未登录时显示登录入口；热门区块的「显示更多」交给 onShowMore
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onItemClick: (manga: Manga) -> Unit,
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onShowMore: (PopularityBlock) -> Unit,
    carouselScrollInterval: Long = 5000
) {
    // 收集 UI 状态
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // 自动轮播状态
    val autoScrollState = rememberAutoScrollState(carouselScrollInterval)

    // 主体布局
    val isRefreshing = uiState is HomeUiState.Loading
    // The refresh indicator has no flag of its own and follows the Loading state directly. It
    // shows only while uiState is Loading, and that is also when the content is replaced by
    // LoadingView.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = isRefreshing)
    SwipeRefresh(
        state = swipeRefreshState,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        // Binding the state to a local val lets the branches smart-cast it. A delegated property
        // such as uiState cannot be smart-cast directly.
        when (val current = uiState) {
            is HomeUiState.Loading -> {
                LoadingView(message = "正在加载首页内容...", modifier = Modifier.fillMaxSize())
            }

            is HomeUiState.Error -> {
                // Retry and pull-to-refresh both call refresh(), so an error can be cleared either
                // way.
                NetworkErrorView(
                    error = current.exception,
                    onRetry = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            is HomeUiState.Success -> {
                // This list state is remembered inside the Success branch. Whenever the state
                // moves to Loading or Error, it is dropped with that branch, and the list starts
                // again at the top when Success returns.
                val listState = rememberLazyListState()
                val paddingValues = PaddingValues(bottom = 16.dp)
                // The content lambda is remembered with every value it captures as a key.
                // LazyColumn therefore gets the same instance across recompositions until one of
                // them changes, and any new Success object rebuilds it. A captured value missing
                // from the keys would stay stale.
                val itemsContent: LazyListScope.() -> Unit =
                    remember(
                        current, onItemClick, autoScrollState, carouselScrollInterval,
                        isLoggedIn, onLoginClick, onShowMore,
                    ) {
                        {
                            // The sections are unkeyed items in a fixed order, so each item is
                            // identified by its position: carousel, login prompt, recent updates,
                            // editors' picks, then daily, weekly and monthly popular.
                            item {
                                RecommendedCarouselItem(
                                    current,
                                    onItemClick,
                                    autoScrollState,
                                    carouselScrollInterval
                                )
                            }
                            item { LoginPromptItem(isLoggedIn, onLoginClick) }
                            item { RecentUpdatesItem(current, onItemClick) }
                            item { EditorsRecommendedItem(current, onItemClick) }
                            // The three popularity items get the same show-more callback and the
                            // same success state.
                            item {
                                DailyPopularItem(current, onShowMore, onItemClick)
                            }
                            item {
                                WeeklyPopularItem(current, onShowMore, onItemClick)
                            }
                            item { MonthlyPopularItem(current, onShowMore, onItemClick) }
                        }
                    }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = paddingValues,
                    content = itemsContent,
                )
            }
        }
    }

    // 页面生命周期 & 自动滚动控制
    DisposableEffect(autoScrollState) {
        // cancel() runs when HomeScreen leaves composition, and also if a different
        // autoScrollState instance replaces the effect key.
        onDispose { autoScrollState.cancel() }
    }
}

/** 登录占位胶囊：胶囊形状 */
@Composable
internal fun LoginPromptCapsule(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 28.dp corner radius combined with the row padding gives the pill outline.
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
            // weight(1f) gives the text all the width the button does not need. Long text then
            // wraps instead of pushing the button off the row.
            Text(
                text = "推荐登录占位，求求你了登录一下吧 QAQ",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            Button(onClick = onClick, content = loginButtonLabel)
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
    // The shape and elevation apply only to the outer card, and the carousel inside fills it.
    val cardShape = RoundedCornerShape(16.dp)
    val cardElevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    val containerColor = MaterialTheme.colorScheme.surface
    // Padding follows fillMaxWidth, so the card sits 12.dp in from each side and 8.dp from its
    // neighbours.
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
        // A null state and the 3000 ms default are passed through unchanged. HomeScreen's own
        // interval default is 5000.
        FeaturedCarousel(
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
    // With no items nothing is drawn at all, including the pager, the dots and the spacer.
    if (pages.isEmpty()) return
    val pageSize = 4
    // This is ceiling division: 5 items give (5+3)/4 = 2 pages, 4 give 7/4 = 1 page and 1 gives 1
    // page. The result is capped at two.
    val pageCount = ((pages.size + pageSize - 1) / pageSize).coerceAtMost(2)
    // The page count is supplied as a lambda and read from the surrounding composition.
    val pagerState = rememberPagerState(pageCount = { pageCount })

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Swiping is turned off when there are fewer than four items.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            userScrollEnabled = pages.size >= 4
        ) { pageIndex ->
            val start = pageIndex * pageSize
            // end is clamped so the last page only takes what exists. With 6 items, page 1 runs
            // from start 4 to end 6 and holds two cards.
            val end = minOf(start + pageSize, pages.size)
            val slice = pages.subList(start, end)

            // 2x2 网格（非 LazyGrid，直接用 Row/Column）
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                // 第一行
                val row1 = slice.take(2)
                // Each card gets weight 1f, so two cards split the width evenly after the 12.dp
                // gap.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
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
                // The 12.dp row gap matches the 12.dp column spacing.
                Spacer(Modifier.height(12.dp))
                // 第二行
                val row2 = slice.drop(2)
                // The second row takes whatever is left after the first two items. On a page with
                // two or fewer items it holds no cards.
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
                    // The filler keeps a lone card at half width. With 3 items the second row
                    // holds one card plus this spacer. An empty second row holds only the spacer,
                    // which adds no height.
                    if (row2.size < 2) Spacer(Modifier.weight(1f))
                }
            }
        }

        // 分页指示（仅两页时显示）
        if (pageCount > 1) {
            // One dot is drawn per page, highlighted from the pager's current page.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            ) {
                for (i in 0 until pageCount) {
                    // currentPage is read from the pager state, so the dots recompose as the page
                    // changes.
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
    // The whole column is the click target, covering both the image and the title. The image loads
    // the poster when it is non-null and falls back to the cover otherwise, cropped into a 16:9
    // box.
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
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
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
internal fun SectionHeader(title: String, onShowMore: (() -> Unit)?) {
    // SpaceBetween pins the title to the start and the optional button to the end.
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
        // A null callback hides the show-more button entirely, so the header shows only the title.
        if (onShowMore != null) {
            TextButton(
                onClick = onShowMore,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                content = showMoreButtonLabel
            )
        }
    }
}

// 局部说明：横向热门区
@Composable
internal fun PopularSection(
    title: String,
    items: List<Manga>,
    onShowMore: (() -> Unit)?,
    onItemClick: (Manga) -> Unit
) {
    // Empty sections render neither header nor row, so an empty period leaves no trace in the
    // list.
    if (items.isEmpty()) return
    // The header is emitted only for a non-empty list, matching the early return above.
    SectionHeader(title, onShowMore)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The key falls back from documentId to the id as a string to the title. The index is
        // appended so repeated entries stay unique, since a lazy row needs unique keys. For
        // example, title "A" at positions 0 and 3 gives the keys "A#0" and "A#3".
        itemsIndexed(
            items,
            key = { idx, it ->
                val base = it.documentId ?: it.id?.toString() ?: it.title
                "$base#$idx"
            }
        ) { idx, item ->
            // The click object is rebuilt only when the callback or the manga changes, so the card
            // receives the same instance otherwise.
            val onClick = remember(onItemClick, item) {
                MangaClickAction(onItemClick, item)
            }
            // Each card receives its own index together with the full list.
            PopularCard(item = item, allItems = items, index = idx, onClick = onClick)
        }
    }
}
