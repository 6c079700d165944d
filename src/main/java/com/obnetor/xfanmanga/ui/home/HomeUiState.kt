/*
 * Models the home screen as exactly one of three states: loading, success holding five manga
 * lists, or an error wrapping a NetworkException.
 */
package com.obnetor.xfanmanga.ui.home

import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.data.network.NetworkException

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Success(
        val recommended: List<Manga>,
        val recent: List<Manga>,
        val daily: List<Manga>,
        val weekly: List<Manga>,
        val monthly: List<Manga>,
    ) : HomeUiState

    data class Error(val exception: NetworkException) : HomeUiState
}
