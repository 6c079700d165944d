/*
 * Models the reader screen as one of three states: loading, a failure with a message, or a loaded
 * chapter with its pages and progress.
 */
package com.obnetor.xfanmanga.ui.reader

import com.obnetor.xfanmanga.data.chapter.ChapterInfo
import com.obnetor.xfanmanga.data.chapter.LoadingProgress
import com.obnetor.xfanmanga.data.chapter.Page

// The reader's top-level UI state.
sealed interface ReaderUiState {
    data object Loading : ReaderUiState
    /**
     * canRetry stays true unless a caller passes false.
     */
    data class Error(val message: String, val canRetry: Boolean = true) : ReaderUiState
    /**
     * totalPages is stored apart from pages, so it need not equal pages.size.
     */
    data class Success(
        val chapterInfo: ChapterInfo,
        val pages: List<Page>,
        val initialIndex: Int,
        val totalPages: Int,
        val loadingProgress: LoadingProgress,
        val isLoadingMore: Boolean = false,
    ) : ReaderUiState
}
