/*
 * Models the manga list screen as loading, loaded with its items, or failed with a message.
 */
package com.obnetor.xfanmanga.ui.manga

import com.obnetor.xfanmanga.data.manga.Manga

sealed interface MangaListUiState {
    data object Loading : MangaListUiState
    data class Success(val items: List<Manga>) : MangaListUiState
    data class Error(val message: String) : MangaListUiState
}
