/*
 * Loads the mangas carrying a given tag name into a read-only state flow, turning any thrown
 * exception into an error state.
 */
package com.obnetor.xfanmanga.ui.manga

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.manga.MangaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TagMangaViewModel(
    private val mangaRepository: MangaRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<TagMangaUiState>(TagMangaUiState.Loading)
    val uiState: StateFlow<TagMangaUiState> = _uiState.asStateFlow()

    fun loadMangasByTag(tagName: String) {
        viewModelScope.launch {
            _uiState.value = TagMangaUiState.Loading
            try {
                // Failures here arrive as thrown exceptions rather than a NetworkResult, so they
                // are caught instead of matched.
                val mangas = mangaRepository.getMangasByTagName(tagName)
                _uiState.value = TagMangaUiState.Success(mangas)
            } catch (e: Exception) {
                // A null message falls back to a fixed text.
                _uiState.value = TagMangaUiState.Error(e.message ?: "加载漫画失败")
            }
        }
    }
}
