/*
 * Renders a manga's detail page from the view model's UI state: a loading view, an error message,
 * or a scrollable page with cover, metadata, tags, rating, description, related series and metrics
 * chips. A bottom bar shows the current chapter and a start or continue button, and a modal sheet
 * lists the chapters for picking one. The view model holds the loaded data, last reading position
 * and sort order. The screen itself holds the chosen chapter index, an explicit chapter override,
 * sheet visibility and rating-panel state. The rating panel fetches the user's rating through the
 * rating repository, but only when the token provider has a non-blank token; otherwise it hands
 * off to the login callback.
 */
package com.obnetor.xfanmanga.ui.manga

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.obnetor.xfanmanga.R
import com.obnetor.xfanmanga.data.manga.Chapter
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MangaDetailScreen(
    viewModel: MangaDetailViewModel,
    onBack: () -> Unit,
    onTitleChange: (String) -> Unit = {},
    onStartReading: (Chapter, List<Chapter>, Int) -> Unit = { _, _, _ -> },
    onTagClick: (String) -> Unit = {},
    ratingRepo: com.obnetor.xfanmanga.data.rating.RatingRepository,
    tokenProvider: com.obnetor.xfanmanga.data.network.MutableTokenProvider,
    onLoginClick: () -> Unit = {},
    onRelatedClick: (id: String, name: String?) -> Unit = { _, _ -> },
) {
    // Always enabled, so the system back gesture never falls through to default handling while
    // this screen is shown; it always goes to onBack.
    BackHandler(enabled = true, onBack = onBack)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on Unit, so load() runs once each time the screen enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { viewModel.load() }
    when (val s = state) {
        is MangaDetailUiState.Loading -> Loading()
        is MangaDetailUiState.Error -> ErrorView(s.message)
        is MangaDetailUiState.Success -> {
            val d = s.data
            // Keyed on the title, so the host is told again only when the title changes, not on
            // every recomposition.
            LaunchedEffect(d.title) { onTitleChange(d.title) }
            val chapters = d.chapters
            // Rebuilds a Chapter from the stored last-reading fields, so it can be compared by
            // documentId with entries in the chapter list and passed to onStartReading.
            val last = s.lastReading?.let { lr -> Chapter(lr.chapterDocId, lr.chapterTitle, lr.pagesCount) }
            // These remembers have no keys and sit inside the Success branch, so they survive
            // recomposition but reset to their defaults if the state leaves Success and comes
            // back. The default rating score is 8.
            var hasExistingRating by remember { mutableStateOf(false) }
            var selectedIndex by remember { mutableStateOf(0) }
            var ratingScore by remember { mutableStateOf(8) }
            var showRating by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()

            // Keyed on documentId, so the one-time index initialisation below runs again when a
            // different manga is shown.
            val didInitSelectedIndex = remember(d.documentId) { mutableStateOf(false) }
            val lastChapterDocId = s.lastReading?.chapterDocId

            // Restarts when the manga or the last-read chapter id changes, but the flag makes it
            // pick the index at most once per documentId. For example, if the last chapter id
            // matches the third chapter, selectedIndex becomes 2. If the id is not found, the
            // index stays at 0.
            LaunchedEffect(d.documentId, lastChapterDocId) {
                if (didInitSelectedIndex.value) return@LaunchedEffect
                if (!lastChapterDocId.isNullOrBlank()) {
                    val idx = chapters.indexOfFirst { it.documentId == lastChapterDocId }
                    if (idx >= 0) selectedIndex = idx
                }
                didInitSelectedIndex.value = true
            }

            val context = LocalContext.current
            // Set only when a chapter is picked in the sheet. It then takes priority over the
            // last-read chapter for both the button label and the button action.
            var overrideChapter by remember { mutableStateOf<Chapter?>(null) }
            var isSheetOpen by remember { mutableStateOf(false) }
            var ratingError by remember { mutableStateOf<String?>(null) }
            // Without a non-blank token this goes straight to onLoginClick and never opens the
            // rating panel. With a token, it fetches the user's rating in the screen's coroutine
            // scope and then shows the panel.
            fun onRatingAreaClick() {
                val hasToken = tokenProvider.token?.isNotBlank() == true
                if (hasToken) {
                    ratingError = null
                    scope.launch {
                        when (val r = ratingRepo.getUserRating(d.documentId)) {
                            is com.obnetor.xfanmanga.data.network.NetworkResult.Success -> {
                                val rating = r.data
                                hasExistingRating = rating != null
                                // A stored score outside 1..10 is clamped, so 12 becomes 10 and 0
                                // becomes 1. A null rating leaves the previous score untouched and
                                // marks that no rating exists.
                                if (rating != null) ratingScore = rating.coerceIn(1, 10)
                            }
                            is com.obnetor.xfanmanga.data.network.NetworkResult.Loading -> Unit
                            is com.obnetor.xfanmanga.data.network.NetworkResult.Error -> {
                                // The error message is kept so the rating bar can show it, and the
                                // user is treated as having no rating.
                                ratingError = r.exception.message
                                hasExistingRating = false
                            }
                        }
                        // 无论成功与否都展示评分
                        showRating = true
                    }
                } else {
                    // 未登录直接引导登录
                    onLoginClick()
                }
            }

            // Zero content insets mean the Scaffold adds no system-bar padding itself. Only the
            // bottom bar's space arrives through innerPadding.
            Scaffold(
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
                bottomBar = {
                    ChapterBottomBar(
                        hasChapters = chapters.isNotEmpty(),
                        currentLabel = chapters.getOrNull(selectedIndex)?.let { chapterLabel(it) } ?: "选择章节",
                        onOpenChapters = { isSheetOpen = true },
                        fabLabel = overrideChapter?.let { if (overrideChapter?.documentId != null && s.readingChapterIds.contains(overrideChapter!!.documentId)) "继续阅读" else "开始阅读" } ?: (if (last == null) "开始阅读" else "继续阅读"),
                        onFabClick = {
                            val target = overrideChapter ?: last ?: chapters.getOrNull(selectedIndex)
                            target?.let { ch ->
                                val idx = chapters.indexOfFirst { it.documentId == ch.documentId }
                                // The chapter is passed along with its position in the list. If
                                // its id is not in the list, selectedIndex is used instead, so the
                                // index may not point at that chapter.
                                onStartReading(ch, chapters, if (idx >= 0) idx else selectedIndex)
                            }
                        }
                    )
                }
            ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
            ) {
                item {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The info column is at least the cover's 160dp tall. This lets the
                        // weighted spacer inside the column push the rating row to the bottom edge
                        // of the cover, while taller content (several tag chips) grows the column
                        // instead of squeezing the rating row out of sight.
                        AsyncImage(model = d.coverUrl, contentDescription = null, modifier = Modifier.width(120.dp).height(160.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f).heightIn(min = 160.dp)) {
                            Text(d.title, style = MaterialTheme.typography.titleLarge)
                            Spacer(Modifier.height(4.dp))
                            Text("作者：${d.author ?: "未知"}", style = MaterialTheme.typography.bodyMedium)
                            Text("平台：${d.platform ?: "未知"}", style = MaterialTheme.typography.bodySmall)
                            TagSection(d.tags, onTagClick)
                            Spacer(Modifier.weight(1f))
                            // The whole 48dp row is clickable, so a tap anywhere on it, including
                            // the daily-update text, starts the rating flow.
                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { onRatingAreaClick() }
                                , verticalAlignment = Alignment.Bottom ) {
                                // The editable bar appears only after a fetch has opened the panel
                                // and found no existing rating. Users who already rated keep
                                // seeing the aggregate pillar.
                                if (showRating && !hasExistingRating) {
                                    // Choosing a score sends it; on success the detail is reloaded
                                    // past the HTTP cache, and the pillar shows the new aggregate.
                                    RatingBar(selected = ratingScore, onSelect = { score ->
                                        ratingScore = score
                                        ratingError = null
                                        scope.launch {
                                            when (val r = ratingRepo.submitRating(d.documentId, score)) {
                                                is com.obnetor.xfanmanga.data.network.NetworkResult.Success -> {
                                                    hasExistingRating = true
                                                    viewModel.load(forceRefresh = true, keepContent = true)
                                                }
                                                is com.obnetor.xfanmanga.data.network.NetworkResult.Error -> ratingError = r.exception.message
                                                is com.obnetor.xfanmanga.data.network.NetworkResult.Loading -> Unit
                                            }
                                        }
                                    }, errorMsg = ratingError)
                                } else {
                                    RatingPillar(d.ratingAverage ?: 0.0, d.ratingCount)
                                }
                                Spacer(Modifier.weight(1f))
                                d.dayUpdate?.let { Text(text = "今日日更 " + it, style = MaterialTheme.typography.labelSmall) }
                            }
                        }
                    }
                }

                item { SectionTitle("作品简介") }
                item { Text(d.summary ?: "暂无简介") }

                item { SectionTitle("相关系列") }
                item {RelatedSeriesSection(d.relatedSeries, onRelatedClick)}

                item { SectionTitle("系列排行") }
                // The arguments are passed by position: monthly views, like and favourite counts,
                // then the two active flags from the UI state.
                item { MetricsChips(d.popularity?.monthly, s.likeCount, s.favouriteCount, s.likeActive, s.favouriteActive, onToggleLike = { viewModel.onLikeClick() }, onToggleFavourite = { viewModel.onFavouriteClick() }) }

            }

            // 底部章节弹窗
            ChaptersBottomSheet(
                visible = isSheetOpen,
                chapters = chapters,
                selectedIndex = selectedIndex,
                ascending = s.ascending,
                onToggleOrder = { viewModel.setAscending(!s.ascending) },
                onSelect = { index, chapter ->
                    overrideChapter = chapter
                    selectedIndex = index
                    isSheetOpen = false
                },
                onDismiss = { isSheetOpen = false }
            )
        }
        }
    }
}

/**
 * Stateless bar. When there are no chapters, the menu button is disabled and the label reads
 * "暂无章节" whatever currentLabel holds.
 */
@Composable
private fun ChapterBottomBar(
    hasChapters: Boolean,
    currentLabel: String,
    onOpenChapters: () -> Unit,
    fabLabel: String,
    onFabClick: () -> Unit,
) {
    BottomAppBar(
        actions = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                IconButton(onClick = onOpenChapters, enabled = hasChapters) {
                    Icon(Icons.Filled.Menu, contentDescription = "章节列表")
                }
                Text(
                    text = if (!hasChapters) "暂无章节" else currentLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        },
        // 上滑打开章节列表
        modifier = Modifier.pointerInput(Unit) {
            // Fires on every drag event that moves upward by more than 20 pixels, so one gesture
            // can call onOpenChapters several times. This is harmless because the caller only sets
            // a flag to true.
            detectVerticalDragGestures { _, dragAmount ->
                if (dragAmount < -20f) onOpenChapters()
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onFabClick,
                modifier = Modifier.widthIn(max = 140.dp)
            ) {
                Text(fabLabel)
            }
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChaptersBottomSheet(
    visible: Boolean,
    chapters: List<Chapter>,
    selectedIndex: Int,
    ascending: Boolean,
    onToggleOrder: () -> Unit,
    onSelect: (index: Int, chapter: Chapter) -> Unit,
    onDismiss: () -> Unit
) {
    // Returning early removes the sheet from composition entirely, so its sheet state is created
    // fresh each time it opens.
    if (!visible) return
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("章节", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = onToggleOrder) { Text(if (ascending) "升序" else "降序") }
            }
            HorizontalDivider()
            // asReversed gives a reversed view of the list, so the descending order needs no
            // second sorted list.
            val displayed = if (ascending) chapters else chapters.asReversed()
            LazyColumn {
                itemsIndexed(displayed) { idx, ch ->
                    // 倒序显示时换算回原列表下标
                    val index = if (ascending) idx else chapters.lastIndex - idx
                    AssistChip(onClick = { onSelect(index, ch) }, label = { Text(ch.title) })
                }
            }
        }
    }
}

/**
 * For pagesCount 12 this gives "title (12页)". A null or non-positive count gives the bare title.
 */
private fun chapterLabel(ch: Chapter): String {
    val count = ch.pagesCount
    return if (count != null && count > 0) "${ch.title} (" + count + "页)" else ch.title
}

@Composable
private fun TagSection(tags: List<String>, onTagClick: (String) -> Unit = {}) {
    // An empty tag list returns before the spacer, so no gap is left under the platform line.
    if (tags.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(tags) { tag ->
            InputChip(
                selected = false,
                onClick = { onTagClick(tag) },
                label = { Text(tag) },
                colors = InputChipDefaults.inputChipColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )
        }
    }
}
@Composable
private fun RelatedSeriesSection(
    series: List<com.obnetor.xfanmanga.data.manga.Manga>,
    onRelatedClick: (id: String, name: String?) -> Unit,
) {
    // Each chip passes the related manga's documentId and title back to the caller, which handles
    // the navigation.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Entries without a documentId cannot be opened, so they are left out.
        items(series.filter { it.documentId != null }) { manga ->
            AssistChip(
                onClick = { manga.documentId?.let { onRelatedClick(it, manga.title) } },
                label = { Text(manga.title) },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MetricsChips(
    monthlyViews: Int?,
    likes: Int?,
    favourites: Int?,
    likeActive: Boolean?,
    favouriteActive: Boolean?,
    onToggleLike: () -> Unit,
    onToggleFavourite: () -> Unit,
) {
    // Declared locally because only this function uses it to pair a label with an icon.
    data class ChipItem(val label: String, val icon: ImageVector)

    val items = buildList {
        /**
         * The monthly-views chip is added only for a non-null, non-negative count. Its click does
         * nothing.
         */
        if (monthlyViews != null && monthlyViews >= 0) add(ChipItem("月阅读量 $monthlyViews", Icons.Outlined.CalendarMonth))
    }

    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items.forEach { item ->
            AssistChip(onClick = {}, label = { Text(item.label) }, leadingIcon = { Icon(item.icon, contentDescription = null) })
        }
        // A null active flag counts as not selected, and a null count is shown as 0.
        FilterChip(
            selected = likeActive == true,
            onClick = { onToggleLike() },
            label = { Text("喜欢 ${likes ?: 0}") },
            leadingIcon = { Icon(Icons.Filled.Favorite, contentDescription = null) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary
            )
        )
        FilterChip(
            selected = favouriteActive == true,
            onClick = { onToggleFavourite() },
            label = { Text("收藏 ${favourites ?: 0}") },
            leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

/**
 * Ten stars for the scores 1..10; stars up to selected are filled, and tapping star n calls
 * onSelect(n). errorMsg, when set, replaces the hint line in the error colour.
 */
@Composable
private fun RatingBar(selected: Int, onSelect: (Int) -> Unit, errorMsg: String?) {
    Column(verticalArrangement = Arrangement.Center) {
        Row {
            for (score in 1..10) {
                Icon(
                    imageVector = if (score <= selected) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = "${score}分",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(16.dp).clickable { onSelect(score) }
                )
            }
        }
        Text(
            errorMsg ?: "点击星星评分（${selected}分）",
            style = MaterialTheme.typography.labelSmall,
            color = if (errorMsg != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun RatingPillar(value: Double, count: Int? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // 不做着色
        Icon(painter = painterResource(R.drawable.star), contentDescription = "评分", modifier = Modifier.height(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.height(4.dp))
        // The score is formatted to one decimal with the default locale, so 8.46 becomes "8.5". A
        // count of 120 appends "（120）", while a null or negative count appends nothing.
        val text = buildString {
            append(String.format("%.1f", value))
            if (count != null && count >= 0) append("（" + count + "）")
        }
        Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
private fun Loading() {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The spinner and the text are two children of the same centred column, so the text sits
        // directly below the spinner.
        CircularProgressIndicator(); Text("加载中…", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ErrorView(message: String) {
    // Shows the message centred in the error colour. The screen offers no retry action.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(message, color = MaterialTheme.colorScheme.error) }
}
