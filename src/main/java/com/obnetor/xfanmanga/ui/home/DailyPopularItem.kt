/*
 * Shows the daily-popular row of the home screen from a loaded state.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

@Composable
internal fun DailyPopularItem(
	state: HomeUiState,
	onShowMore: (PopularityBlock) -> Unit,
	onItemClick: (Manga) -> Unit,
) {
	// The cast throws unless state is a HomeUiState.Success.
	PopularSection(
		title = "每日热门",
		items = (state as HomeUiState.Success).daily,
		onShowMore = remember(onShowMore) {
			{
				// Remembered per onShowMore, so recompositions reuse one lambda fixed to Daily.
				onShowMore(PopularityBlock.Daily)
			}
		},
		onItemClick = onItemClick,
	)
}
