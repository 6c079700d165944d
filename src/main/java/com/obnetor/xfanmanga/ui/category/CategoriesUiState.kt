package com.obnetor.xfanmanga.ui.category

import com.obnetor.xfanmanga.data.category.Category

/** UI state for loading the category list. */
sealed interface CategoriesUiState {
    /**
     * Exactly one variant is active, so the screen shows a spinner, a list or an error.
     */
    data object Loading : CategoriesUiState
    data class Success(val items: List<Category>) : CategoriesUiState
    data class Error(val message: String) : CategoriesUiState
}
