package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Lazy list item for the monthly popular section; requires HomeUiState.Success or the cast throws.
 */
internal class MonthlyPopularItem(
	private val state: HomeUiState,
	private val onShowMore: (PopularityBlock) -> Unit,
	private val onItemClick: (Manga) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		PopularSection(
			title = "每月热门",
			items = (state as HomeUiState.Success).monthly,
			onShowMore = remember(onShowMore) {
				{
					onShowMore(PopularityBlock.Monthly)
				}
			},
			onItemClick = onItemClick,
		)
	}
}
