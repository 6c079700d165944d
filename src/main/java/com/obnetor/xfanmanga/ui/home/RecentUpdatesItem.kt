/*
 * Shows the recent-updates row with no show-more action, from a state that must be
 * HomeUiState.Success.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.runtime.Composable
import com.obnetor.xfanmanga.data.manga.Manga

@Composable
internal fun RecentUpdatesItem(
	state: HomeUiState,
	onItemClick: (Manga) -> Unit,
) {
	PopularSection(
		title = "最近更新",
		items = (state as HomeUiState.Success).recent,
		onShowMore = null,
		onItemClick = onItemClick,
	)
}
