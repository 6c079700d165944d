package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Lazy list item for the weekly popular section; requires HomeUiState.Success or the cast throws.
 */
internal class WeeklyPopularItem(
	private val state: HomeUiState,
	private val onShowMore: (PopularityBlock) -> Unit,
	private val onItemClick: (Manga) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		PopularSection(
			title = "每周热门",
			items = (state as HomeUiState.Success).weekly,
			onShowMore = remember(onShowMore) {
				{
					onShowMore(PopularityBlock.Weekly)
				}
			},
			onItemClick = onItemClick,
		)
	}
}
