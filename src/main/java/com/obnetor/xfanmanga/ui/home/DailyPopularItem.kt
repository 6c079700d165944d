package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Lazy list item for the daily popular section; requires HomeUiState.Success or the cast throws.
 */
internal class DailyPopularItem(
	private val state: HomeUiState,
	private val onShowMore: (PopularityBlock) -> Unit,
	private val onItemClick: (Manga) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		PopularSection(
			title = "每日热门",
			items = (state as HomeUiState.Success).daily,
			onShowMore = remember(onShowMore) {
				{
					onShowMore(PopularityBlock.Daily)
				}
			},
			onItemClick = onItemClick,
		)
	}
}
