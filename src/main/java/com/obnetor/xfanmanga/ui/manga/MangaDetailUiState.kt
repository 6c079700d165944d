/*
 * Models the manga detail screen as loading, failed with a message, or loaded with the detail,
 * reading history and like and favourite data.
 */
package com.obnetor.xfanmanga.ui.manga

import com.obnetor.xfanmanga.data.manga.MangaDetail

/**
 * 漫画详情页 UI 状态。
 */
sealed interface MangaDetailUiState {
    data object Loading : MangaDetailUiState

    /**
     * Like and favourite counts and flags default to null until supplied.
     */
    data class Success(
        val data: MangaDetail,
        val lastReading: LastReading?,
        val readingChapterIds: Set<String> = emptySet(), // 历史阅读过的所有 chapter_id
        val likeCount: Int? = null,
        val favouriteCount: Int? = null,
        val likeActive: Boolean? = null,
        val favouriteActive: Boolean? = null,
        val isLoading: Boolean = false,
        val ascending: Boolean = true, // 章节列表升序（false = 降序）
    ) : MangaDetailUiState

    data class Error(val message: String) : MangaDetailUiState
}
