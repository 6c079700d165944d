/*
 * Immutable snapshot of search UI state; every field has a default, so SearchUiState() gives an
 * empty starting state.
 */
package com.obnetor.xfanmanga.ui.search

import com.obnetor.xfanmanga.data.manga.Manga

data class SearchUiState(
    val query: String = "",
    val loading: Boolean = false,
    val items: List<Manga> = emptyList(),
    val error: String? = null,
    val recent: List<String> = emptyList(),
)
