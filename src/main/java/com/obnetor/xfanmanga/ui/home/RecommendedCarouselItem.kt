/*
 * Shows the auto-scrolling recommended carousel when the loaded state has recommendations,
 * otherwise a 1 dp spacer.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.manga.Manga

@Composable
internal fun RecommendedCarouselItem(
	state: HomeUiState,
	onItemClick: (Manga) -> Unit,
	autoScrollState: AutoScrollState,
	carouselScrollInterval: Long,
) {
	// The cast throws unless state is a HomeUiState.Success.
	if ((state as HomeUiState.Success).recommended.isNotEmpty()) {
		// The auto-scroll state object and the interval come from the caller and are passed
		// through unchanged.
		RecommendedCarousel(
			items = state.recommended,
			onItemClick = onItemClick,
			state = autoScrollState,
			autoScrollDelay = carouselScrollInterval
		)
	} else {
		Spacer(Modifier.height(1.dp))
	}
}
