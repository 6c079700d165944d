/*
 * Exposes the category list as a state flow that each load call resets to Loading, then sets to
 * Success with the fetched categories or Error with the failure message.
 */
package com.obnetor.xfanmanga.ui.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.category.CategoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Loads the category list. */
class CategoriesViewModel(
    private val repo: CategoryRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<CategoriesUiState>(CategoriesUiState.Loading)
    val uiState: StateFlow<CategoriesUiState> = _uiState

    fun load() {
        _uiState.value = CategoriesUiState.Loading
        viewModelScope.launch {
            // Any exception from the fetch becomes Error; a null message falls back to the fixed
            // default text.
            runCatching { repo.fetchCategories() }
                .onSuccess { _uiState.value = CategoriesUiState.Success(it) }
                .onFailure { _uiState.value = CategoriesUiState.Error(it.message ?: "加载失败") }
        }
    }
}
