package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Lazy list item content for the recommended carousel; state must be HomeUiState.Success when
 * invoked, or the cast throws ClassCastException.
 */
internal class RecommendedCarouselItem(
	private val state: HomeUiState,
	private val onItemClick: (Manga) -> Unit,
	private val autoScrollState: AutoScrollState,
	private val carouselScrollInterval: Long,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		// Skips the carousel entirely on an empty list.
		if ((state as HomeUiState.Success).recommended.isNotEmpty()) {
			RecommendedCarousel(
				items = (state as HomeUiState.Success).recommended,
				onItemClick = onItemClick,
				state = autoScrollState,
				durationMillis = carouselScrollInterval
			)
		} else {
			// One-dp spacer keeps the item non-empty when there is nothing recommended.
			Spacer(Modifier.height(1.dp))
		}
	}
}
