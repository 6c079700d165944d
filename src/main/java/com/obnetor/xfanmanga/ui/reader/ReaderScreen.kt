/*
 * Shows a chapter's pages in a horizontal pager driven by the view model's uiState, swapping
 * between a loading view, an error message and the reader. In the reader, the pager holds the
 * loaded pages and, when a next chapter exists, one trailing placeholder slot; resting on that
 * slot calls onLoadNextChapter after a short delay. Each settled page change reports the page to
 * the view model and queues Coil prefetches around it. Each page zooms through
 * ComposeZoomableImage and reports its scale back, and a zoomed current page turns off pager
 * swiping. A single tap toggles an overlay with a page counter and a seek slider, and the host is
 * told about every toggle.
 */
package com.obnetor.xfanmanga.ui.reader

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.obnetor.xfanmanga.data.chapter.LoadingProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ReaderScreen(
    viewModel: ReaderViewModel,
    onBack: () -> Unit,
    onChromeVisibilityChange: (Boolean) -> Unit = {},
    hasNextChapter: Boolean = false,
    onLoadNextChapter: (() -> Unit)? = null
) {
    // Registered while the screen is in composition, so the system back gesture goes to onBack
    // instead of the default handler.
    BackHandler(onBack = onBack)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on Unit, load runs once when this composable enters composition, not on every
    // recomposition or state change.
    LaunchedEffect(Unit) { viewModel.load() }
    when (val state = uiState) {
        is ReaderUiState.Loading -> {
            ReaderLoading()
        }

        is ReaderUiState.Error -> {
            ReaderError(state.message)
        }

        is ReaderUiState.Success -> {
            val pages = state.pages
            val total = state.totalPages
            val loadingProgress = state.loadingProgress
            // The pager gets one extra slot after the last loaded page when a next chapter exists.
            // Page indices therefore run to pages.size, and every lookup into pages must first
            // check index < pages.size. While a batch of this chapter is still loading the slot is
            // held back, so paging on cannot skip the chapter's remaining pages.
            val nextSlot = hasNextChapter && (loadingProgress.isFullyLoaded || !state.isLoadingMore)
            // Example: 10 loaded pages with a next chapter and loading finished gives displayCount
            // 11, and index 10 is the placeholder.
            val displayCount = pages.size + if (nextSlot) 1 else 0
            // initialIndex is used only when the pager state is first created, so a later Success
            // with a different initialIndex does not move the pager.
            val pagerState = rememberPagerState(
                initialPage = state.initialIndex, pageCount = { displayCount })
            val context = LocalContext.current
            // Coil.imageLoader returns Coil's singleton loader, and remember keeps the same
            // reference across recompositions for the prefetch requests below.
            val imageLoader = remember { Coil.imageLoader(context) }
            val chromeVisible = remember { mutableStateOf(true) }
            // Matches chromeVisible's initial true, so the host starts with the chrome shown
            // whenever the reader first appears.
            LaunchedEffect(Unit) { onChromeVisibilityChange(true) }
            val scope = rememberCoroutineScope()
            // The radius and the load-time average are handed to PrefetchListener as state
            // holders, so any value it writes is read at the next page change; prefetchBehind is
            // only read here.
            val prefetchRadius = remember { mutableIntStateOf(2) }
            val prefetchBehind = remember { mutableIntStateOf(1) }
            val avgLoadTimeMs = remember { mutableIntStateOf(0) }
            // Maps a pager index to its zoom scale; onScaleChange fills it, leaving a page's
            // composition removes the entry, and a missing entry means 1x.
            val scaleStates = remember { mutableStateMapOf<Int, Float>() }
            // Restarts on each change of currentPage and cancels the earlier run, but enqueue
            // returns at once, so requests already queued are not withdrawn.
            LaunchedEffect(pagerState.currentPage) {
                val currentIndex = pagerState.currentPage
                if (currentIndex < pages.size) {
                    // pageNo counts from 1 while onPageChanged is given a 0-based number, hence
                    // the minus one; the placeholder index reports nothing.
                    viewModel.onPageChanged(pages[currentIndex].pageNo - 1)
                }

                // Example: current 5, radius 2, behind 1 gives 6, 7, 4. A radius of 0 makes 1..0
                // empty, so nothing ahead is fetched.
                val indices = (1..prefetchRadius.intValue).map { currentIndex + it } +
                        (1..prefetchBehind.intValue).map { currentIndex - it }
                for (idx in indices) {
                    // Drops indices before the first page or past the placeholder, which keeps the
                    // pages lookup below in range.
                    if (idx !in 0 until displayCount) continue
                    if (idx >= pages.size) continue  // skip next-chapter placeholder
                    val url = pages[idx].imageUrl
                    // Taken per request just before enqueueing, so the listener can measure how
                    // long that single image took.
                    val start = SystemClock.elapsedRealtime()
                    imageLoader.enqueue(
                        ImageRequest.Builder(context).data(url).allowHardware(true)
                            .listener(
                                PrefetchListener(
                                    start, avgLoadTimeMs, prefetchRadius
                                )
                            )
                            .build()
                    )
                }
            }

            Box(
                modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart
            ) {
                val currentPage = pagerState.currentPage
                // Pages that never reported a scale count as 1x. The 1.01 threshold below
                // tolerates float drift after pinching back down, so swiping is not left disabled.
                val currentScale = scaleStates[currentPage] ?: 1f
                // Keyed by page number, so the pager stays on the page shown when earlier pages
                // arrive and are inserted before it.
                HorizontalPager(
                    state = pagerState, modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    userScrollEnabled = currentScale <= 1.01f,
                    key = { if (it < pages.size) pages[it].pageNo else -1 }
                ) { page ->
                    // The page after the last one is the next-chapter placeholder
                    if (page >= pages.size) {
                        // Shown in the placeholder slot while the pager rests there and the
                        // delayed next-chapter call is pending.
                        NextChapterLoader()
                    } else {
                        // A page left while zoomed comes back at 1x, so its entry goes with it.
                        DisposableEffect(page) { onDispose { scaleStates.remove(page) } }
                        // zoomable keeps its default of false here, so each page is drawn by the
                        // Compose image rather than the subsampling view.
                        ZoomablePage(
                            url = pages[page].imageUrl,
                            onSingleTap = {
                                chromeVisible.value = !chromeVisible.value
                                onChromeVisibilityChange(chromeVisible.value)
                            },
                            onClick = {},
                            onScaleChange = { scaleStates[page] = it }
                        )
                    }
                }


                // 拖拽加载提示（松手以加载下一章）
                if (nextSlot && pagerState.isScrollInProgress && pagerState.currentPage >= pages.size - 1) {
                    // The hint's progress is how far the pager stands past the last real page:
                    // dragging toward the placeholder grows it from 0 to 1, also after the
                    // current page has switched to the placeholder at the midpoint.
                    val progress = pagerState.currentPage - (pages.size - 1) + pagerState.currentPageOffsetFraction
                    // Example: 10 pages, current index 9 with offset 0.3 gives 0.3; past the
                    // midpoint the current index becomes 10 with offset -0.4, giving 0.6.
                    DragNextHint(progress = progress)
                }

                if (chromeVisible.value) {
                    // For the placeholder the counter shows index + 1; with 10 pages it reads 11.
                    val overlayPage = if (pagerState.currentPage < pages.size) {
                        pages[pagerState.currentPage].pageNo
                    } else {
                        pagerState.currentPage + 1
                    }
                    // Drawn after the pager and hint, at zIndex 1, so the bar sits over the page;
                    // the hint uses zIndex 10 and stays above it.
                    ReaderOverlay(
                        page = overlayPage,
                        total = total,
                        loadedPages = pages.size,
                        currentPage = pagerState.currentPage,
                        loadingProgress = loadingProgress,
                        onBack = {
                            chromeVisible.value = false
                            onChromeVisibilityChange(chromeVisible.value)
                        },
                        onSeekPage = { sliderIndex ->
                            val targetPageNo = sliderIndex + 1
                            val targetIndex = pages.indexOfFirst { it.pageNo == targetPageNo }
                            val fallbackIndex = if (targetIndex >= 0) {
                                // The slider works in page numbers, which may not match positions
                                // in pages, so the index is looked up by pageNo.
                                targetIndex
                            } else {
                                // Example: loaded pages 5 to 12. Target 3 goes to index 0, target
                                // 20 goes to the last index, and a number inside 5..12 with no
                                // page also goes to index 0.
                                val first = pages.firstOrNull()?.pageNo ?: 1
                                val last = pages.lastOrNull()?.pageNo ?: total
                                if (targetPageNo < first) 0
                                else if (targetPageNo > last) (pages.size - 1).coerceAtLeast(0)
                                else 0
                            }
                            scope.launch {
                                // Launched in the remembered scope because animateScrollToPage
                                // suspends, and onSeekPage is called from a non-suspending slider
                                // callback.
                                if (targetIndex >= 0) scrollToLocalPage(pagerState, targetIndex)
                                else scrollToFallbackPage(pagerState, fallbackIndex)
                            }
                        }
                    )
                }
            }

            // 到达最后一页后自动跳转下一章
            LaunchedEffect(
                nextSlot, pagerState.currentPage, pagerState.isScrollInProgress
            ) {
                // Fires only while resting on the placeholder; a new drag or a move off it
                // restarts the effect and cancels the 450 ms delay, so the next chapter is not
                // loaded.
                if (nextSlot && pagerState.currentPage == pages.size && !pagerState.isScrollInProgress) {
                    delay(450)
                    onLoadNextChapter?.invoke()
                }
            }

        }
    }
}

/**
 * Full-screen black page with a spinner and label, filling the trailing placeholder slot.
 */
@Composable
private fun NextChapterLoader() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = "加载下一章节…",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Maps drag progress to a hint pill near the bottom. Example: progress 0.4 gives alpha 0.58 and a
 * downward offset of 14.4 dp; it also reaches the 0.4 threshold that switches to the highlight
 * colour and the other message. Values outside 0..1 are clamped first.
 */
@Composable
private fun DragNextHint(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
            .padding(bottom = 150.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        val clamped = progress.coerceIn(0f, 1f)
        val alpha = 0.3f + clamped * 0.7f
        val offsetY = (24.dp) * (1f - clamped)
        val ready = clamped >= 0.4f
        val color = if (ready) Color(0xFFB2FF59) else Color.White
        Row(
            modifier = Modifier
                .alpha(alpha)
                .offset(y = offsetY)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                tint = color
            )
            Text(
                text = if (ready) "松手以加载下一章" else "继续拉动以加载下一章",
                color = color,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
            )
        }
    }
}

/**
 * Centred spinner with a label, shown while uiState is Loading.
 */
@Composable
private fun ReaderLoading() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text("加载章节…", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Centred error text in the theme's error colour, shown for the Error state.
 */
@Composable
private fun ReaderError(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Bottom bar with the page counter, an optional loading count and a seek slider. The slider
 * reports a 0-based position; ReaderScreen adds one and matches that page number.
 */
@Composable
private fun ReaderOverlay(
    page: Int,
    total: Int,
    loadedPages: Int,
    currentPage: Int,
    loadingProgress: LoadingProgress,
    onBack: () -> Unit,
    onSeekPage: (Int) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(1f), contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter), contentAlignment = Alignment.TopStart
        ) {
            // The slider keeps its own position, so a drag moves only the thumb; a seek happens
            // only on release.
            var sliderPosition by remember { mutableStateOf((page - 1).toFloat()) }

            // Resyncs the thumb when the shown page changes, for example after a swipe or a
            // finished seek.
            LaunchedEffect(page) {
                sliderPosition = (page - 1).toFloat()
            }

            BottomAppBar(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface
            ) {
                Column(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "${page}/$total", style = MaterialTheme.typography.labelLarge
                    )
                    // 显示加载进度
                    if (!loadingProgress.isFullyLoaded && loadedPages < total) {
                        Text(
                            "已加载 $loadedPages/$total 页",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                // Example: total 20 gives range 0..19 and 18 steps, which is 20 snap points, one
                // per page. A total of 1 or less gives range 0..0 and no steps.
                Slider(
                    value = sliderPosition,
                    onValueChange = {
                        sliderPosition = it
                    },
                    modifier = Modifier
                        .weight(5f)
                        .padding(start = 12.dp, end = 12.dp),
                    valueRange = 0f..(total - 1).coerceAtLeast(0).toFloat(),
                    steps = (total - 2).coerceAtLeast(0),
                    onValueChangeFinished = {
                        onSeekPage(sliderPosition.toInt())
                    }
                )
            }
        }
    }
}

/**
 * Picks the subsampling view when zoomable is true and the Compose image otherwise; only the
 * Compose path reports scale changes.
 */
@Composable
private fun ZoomablePage(
    url: String,
    onSingleTap: () -> Unit,
    onClick: () -> Unit,
    zoomable: Boolean = false,
    onScaleChange: (Float) -> Unit
) {
    if (zoomable) SsivZoomableImage(url, onSingleTap)
    else ComposeZoomableImage(url, onSingleTap, onScaleChange)
}

/**
 * Pinch, pan and double-tap zoom done with a graphicsLayer transform on the image. Scale stays
 * within 1..5 and is reported through onScaleChange after each change, so the pager can lock
 * swiping while zoomed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ComposeZoomableImage(
    url: String, onSingleTap: () -> Unit, onScaleChange: (Float) -> Unit
) {
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    val state = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale * zoomChange).coerceIn(1f, 5f)
        val scaleDelta = if (scale == 0f) 1f else newScale / scale
        scale = newScale
        // Panning is ignored at 1x, and back at 1x the offset is dropped, so an unzoomed page
        // cannot stay off-centre.
        if (scale > 1f) offset += panChange * scaleDelta else offset = Offset.Zero
        onScaleChange(scale)
    }
    var isMultiTouch by remember { mutableStateOf(false) }
    // Toggles between 2x and 1x: any scale below 2 goes to 2, and 2 or more, such as 3, goes back
    // to 1 with the offset reset.
    val onDoubleTap: () -> Unit = {
        scale = if (scale < 2f) 2f else 1f
        if (scale == 1f) offset = Offset.Zero
        onScaleChange(scale)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Observes the finger count in the Initial pass and consumes nothing, so every
                // event still reaches the Compose gesture detectors.
                awaitPointerEventScope {
                    while (true) isMultiTouch = awaitPointerEvent(PointerEventPass.Initial).changes.count { it.pressed } >= 2
                }
            }
            // Always attached, since a detector added mid-gesture never sees the fingers already
            // down; a one-finger drag at 1x cannot pan, so it is left to the pager.
            .transformable(state, canPan = { isMultiTouch || scale > 1f })
            .pointerInput(Unit) {
                // With onDoubleTap set, detectTapGestures waits out the double-tap timeout before
                // calling onTap, so a chrome toggle lags a single tap slightly.
                detectTapGestures(
                    onDoubleTap = { onDoubleTap() },
                    onTap = { onSingleTap() }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current
        // Built on each recomposition, which also happens during zooming; crossfade fades the
        // image in once it loads.
        val request = ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .allowHardware(true)
            .build()
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y
                ),
            contentScale = ContentScale.Fit,
            alignment = Alignment.Center,
        )
    }
}


/**
 * Wraps SubsamplingScaleImageView. The factory configures the view once, and update sets the image
 * from the URL on each recomposition. Taps go to onClick through the view's click listener.
 */
@Composable
private fun SsivZoomableImage(url: String, onClick: () -> Unit) {
    AndroidView(
        factory = { ctx ->
            SubsamplingScaleImageView(ctx).apply {
                // Sets the view's minimum DPI to 80 and uses a fixed focus point for double-tap
                // zoom to 2.5x.
                setMinimumDpi(80)
                setDoubleTapZoomScale(2.5f)
                setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_FIXED)
                setOnClickListener { onClick() }
                // Center-inside is the minimum scale type, so the whole page fits on screen at the
                // lowest zoom.
                setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                setBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view -> view.setImage(ImageSource.uri(url)) }
    )
}

// Animates the pager to a chapter-local page index.
internal suspend fun scrollToLocalPage(pagerState: PagerState, localIndex: Int) {
    pagerState.animateScrollToPage(localIndex)
}

// Animates the pager to the fallback chapter-local page index.
internal suspend fun scrollToFallbackPage(pagerState: PagerState, fallbackLocalIndex: Int) {
    pagerState.animateScrollToPage(fallbackLocalIndex)
}
