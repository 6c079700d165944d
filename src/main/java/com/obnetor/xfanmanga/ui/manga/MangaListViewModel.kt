/*
 * Loads the mangas of one category, fixed at construction, into a state flow that the list screen
 * observes. refresh sets Loading at once, then writes the repository result from a coroutine tied
 * to the view model's lifetime.
 */
package com.obnetor.xfanmanga.ui.manga

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.NetworkResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MangaListViewModel(
    private val repo: MangaRepository,
    private val categoryDocumentId: String
) : ViewModel() {

    /**
     * Starts as Loading and stays so until refresh is called.
     */
    private val _uiState = MutableStateFlow<MangaListUiState>(MangaListUiState.Loading)
    val uiState: StateFlow<MangaListUiState> = _uiState

    fun refresh() {
        _uiState.value = MangaListUiState.Loading
        viewModelScope.launch {
            when (val result = repo.fetchByCategoryDocumentId(categoryDocumentId)) {
                is NetworkResult.Success -> _uiState.value = MangaListUiState.Success(result.data)
                is NetworkResult.Error   -> _uiState.value = MangaListUiState.Error(result.exception.message ?: "加载失败")
                is NetworkResult.Loading -> _uiState.value = MangaListUiState.Loading
            }
        }
    }
}
