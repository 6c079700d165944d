package com.obnetor.xfanmanga.ui.category

import com.obnetor.xfanmanga.data.category.Category
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Owns filter and pagination state for category-based browsing.
 */
data class CategoryExploreState(
    val loading: Boolean = true,
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val unlock: UnlockFilter = UnlockFilter.All,
    val sort: SortOption = SortOption.Default,
    val items: List<Manga> = emptyList(),
    val error: String? = null,
    val page: Int = 1,
    val pageSize: Int = 25,
    val hasMore: Boolean = false,
)
