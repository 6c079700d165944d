package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Shows the weekly-popular row of the home screen from a loaded state.
 */
@Composable
internal fun WeeklyPopularItem(
	state: HomeUiState,
	onShowMore: (PopularityBlock) -> Unit,
	onItemClick: (Manga) -> Unit,
) {
	// The cast throws unless state is a HomeUiState.Success.
	PopularSection(
		title = "每周热门",
		items = (state as HomeUiState.Success).weekly,
		onShowMore = remember(onShowMore) {
			{
				// Remembered per onShowMore, so recompositions reuse one lambda fixed to Weekly.
				onShowMore(PopularityBlock.Weekly)
			}
		},
		onItemClick = onItemClick,
	)
}
