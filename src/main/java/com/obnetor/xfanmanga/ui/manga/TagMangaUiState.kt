/*
 * Models the tag result screen as loading, loaded with mangas, or failed with a message.
 */
package com.obnetor.xfanmanga.ui.manga

import com.obnetor.xfanmanga.data.manga.Manga

sealed interface TagMangaUiState {
    object Loading : TagMangaUiState
    data class Success(val mangas: List<Manga>) : TagMangaUiState
    data class Error(val message: String) : TagMangaUiState
}
