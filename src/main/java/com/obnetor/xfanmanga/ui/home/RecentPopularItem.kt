package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Lazy list item for recent updates; state must be HomeUiState.Success or the cast throws.
 */
internal class RecentPopularItem(
	private val state: HomeUiState,
	private val onItemClick: (Manga) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		PopularSection(
			title = "最近更新",
			items = (state as HomeUiState.Success).recent,
			onShowMore = null,
			onItemClick = onItemClick,
		)
	}
}
