package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Shows the monthly-popular row of the home screen from a loaded state.
 */
@Composable
internal fun MonthlyPopularItem(
	state: HomeUiState,
	onShowMore: (PopularityBlock) -> Unit,
	onItemClick: (Manga) -> Unit,
) {
	// The cast throws unless state is a HomeUiState.Success.
	PopularSection(
		title = "每月热门",
		items = (state as HomeUiState.Success).monthly,
		onShowMore = remember(onShowMore) {
			{
				// Kept across recompositions until onShowMore changes, so the row sees one stable
				// lambda tagged Monthly.
				onShowMore(PopularityBlock.Monthly)
			}
		},
		onItemClick = onItemClick,
	)
}
