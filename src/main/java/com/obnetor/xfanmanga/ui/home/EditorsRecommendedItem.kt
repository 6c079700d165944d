/*
 * Shows a header and the editors' recommended grid pager when the loaded state has
 * recommendations, otherwise a 1 dp spacer.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.manga.Manga

@Composable
internal fun EditorsRecommendedItem(
	state: HomeUiState,
	onItemClick: (Manga) -> Unit,
) {
	// The cast throws for any state but HomeUiState.Success; after it, Kotlin treats state as
	// Success, so later lines read recommended directly.
	if ((state as HomeUiState.Success).recommended.isNotEmpty()) {
		SectionHeader("编辑推荐", null)
		EditorsRecommendedGridPager(
			items = state.recommended,
			onItemClick = onItemClick
		)
	} else {
		Spacer(Modifier.height(1.dp))
	}
}
