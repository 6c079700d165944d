package com.obnetor.xfanmanga.ui.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obnetor.xfanmanga.data.chapter.Page

// Page content for one pager page. In range it renders the zoomable image;
// past the last page it shows the next-chapter loader.
internal class ReaderPageContent(
    private val pageCount: Int,
    private val pages: List<Page>,
    private val onChromeVisibilityChange: (Boolean) -> Unit,
    private val scales: MutableMap<Int, Float>,
    private val showUi: MutableState<Boolean>,
) {
    @Composable
    fun PagerScope.invoke(index: Int) {
        // Indexes at or past pageCount have no entry in pages and fall through to the next-chapter
        // loader.
        if (index < pageCount) {
            val page = pages[index]
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                ZoomablePage(
                    imageUrl = page.imageUrl,
                    onTap = {
                        showUi.value = !showUi.value
                        onChromeVisibilityChange(showUi.value)
                    },
                    onSwipeToGrid = {},
                    onScaleChanged = { scales[index] = it },
                )
            }
        } else {
            NextChapterLoader()
        }
    }
}
