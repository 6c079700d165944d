package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obnetor.xfanmanga.data.manga.Manga
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 推荐轮播（横幅分页器）
 * - 每页一张 16:9 横幅（poster ?: cover）和底部标题，点击打开该漫画
 * - state 不为空时按 autoScrollDelay 自动翻页，末页之后回到第一页；用户拖动时暂停，松手后延迟恢复
 */
@Composable
fun FeaturedCarousel(
    items: List<Manga>,
    state: AutoScrollState?,
    autoScrollDelay: Long,
    onItemClick: (Manga) -> Unit,
) {
    if (items.isEmpty()) return
    val pagerState = rememberPagerState(pageCount = { items.size })
    val scope = rememberCoroutineScope()

    // 间隔由调用方给出；AutoScrollState 会把它限制在自身的上下限之内
    LaunchedEffect(state, autoScrollDelay) { state?.setInterval(autoScrollDelay) }

    // 自动翻页：任何一个开关变化都会重启循环，onPageChange(-1) 表示「下一页」
    LaunchedEffect(
        state, items.size, state?.isAutoScrollEnabled, state?.isPageVisible, state?.isPausedByUser,
    ) {
        var pageJob: Job? = null
        val autoScroll = state?.createAutoScrollFunction(items.size) { target ->
            // 上一次翻页动画未结束（或用户正在拖动）时跳过这一拍
            if (pageJob?.isActive == true || pagerState.isScrollInProgress) return@createAutoScrollFunction
            val next = if (target < 0) (pagerState.currentPage + 1) % items.size else target
            pageJob = launch { pagerState.animateScrollToPage(next) }
        } ?: return@LaunchedEffect
        autoScroll()
    }

    // 用户拖动时暂停，松手后延迟恢复
    LaunchedEffect(pagerState, state) {
        if (state == null) return@LaunchedEffect
        pagerState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> state.pauseByUser()
                is DragInteraction.Stop, is DragInteraction.Cancel ->
                    state.resumeFromUserPause(autoScrollDelay, scope)
            }
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
        ) { page ->
            val manga = items[page]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onItemClick(manga) }
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(manga.poster ?: manga.cover)
                        .crossfade(true)
                        .build(),
                    contentDescription = manga.title,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop
                )
                // 底部渐变上的标题，保证浅色图片上也看得清
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = manga.title,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        // 分页指示（多于一页时显示）
        if (items.size > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (i in items.indices) {
                    val on = i == pagerState.currentPage
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .size(if (on) 8.dp else 6.dp)
                            .background(
                                color = if (on) Color.White else Color.White.copy(alpha = 0.5f),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
    }
}
