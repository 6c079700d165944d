package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.ui.components.LoadingView
import com.obnetor.xfanmanga.ui.components.NetworkErrorView

/** 展示首页数据的主内容 Composable。 */
private class HomeScreen4 constructor(
    private val viewModel: HomeViewModel,
    private val onItemClick: (Manga) -> Unit,
    private val autoScrollState: AutoScrollState,
    private val carouselScrollInterval: Long,
    private val isLoggedIn: Boolean,
    private val onLoginClick: () -> Unit,
    private val onShowMore: (PopularityBlock) -> Unit,
    private val stateDelegate: State<HomeUiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading the delegate inside the composable subscribes this scope, so any state change
        // recomposes and re-selects the branch below.
        val state by stateDelegate
        // Binding to current smart-casts the snapshot once, so all branches see the same value
        // even if the state changes mid-composition.
        when (val current = state) {
            is HomeUiState.Loading -> {
                LoadingView(message = "正在加载首页内容...", modifier = Modifier.fillMaxSize())
            }

            is HomeUiState.Error -> {
                NetworkErrorView(
                    error = current.exception,
                    onRetry = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            is HomeUiState.Success -> {
                // The list state is remembered only inside the Success branch, so leaving Success
                // for Loading or Error drops it and the scroll position restarts at the top.
                val listState = rememberLazyListState()
                val paddingValues = PaddingValues(bottom = 16.dp)
                // The content lambda is remembered against every value it captures, so LazyColumn
                // gets the same lambda instance until one of those inputs changes.
                val itemsContent: LazyListScope.() -> Unit =
                    remember(
                        current, onItemClick, autoScrollState, carouselScrollInterval,
                        isLoggedIn, onLoginClick, onShowMore,
                    ) {
                        {
                            // The sections are added in this fixed order as separate items, so
                            // their order on screen matches the order of these calls.
                            item {
                                HomeScreenItem1(
                                    current,
                                    onItemClick,
                                    autoScrollState,
                                    carouselScrollInterval
                                )
                            }
                            // This section depends only on login status, not on the loaded data.
                            item { HomeScreenItem2(isLoggedIn, onLoginClick) }
                            item { HomeScreenItem3(current, onItemClick) }
                            item { HomeScreenItem4(current, onItemClick) }
                            item {
                                HomeScreenItem5(current, onShowMore, onItemClick)
                            }
                            item {
                                HomeScreenItem6(current, onShowMore, onItemClick)
                            }
                            item { HomeScreenItem7(current, onShowMore, onItemClick) }
                        }
                    }
                // The bottom padding is applied as content padding, so the last section can scroll
                // clear of the edge rather than being clipped.
                LazyColumn(
                    state = listState,
                    contentPadding = paddingValues,
                    content = itemsContent,
                )
            }
        }
    }

}
