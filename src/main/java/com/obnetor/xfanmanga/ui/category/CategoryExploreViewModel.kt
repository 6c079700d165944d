/*
 * Drives a category browsing screen. It loads the category list once, then fetches pages of manga
 * filtered by the selected category, unlock status and sort order, and publishes all of it through
 * one state flow. Each filter setter writes its choice into the state and then calls refresh,
 * which reads that state to build page 1. loadNextPage appends later pages to the items already
 * held. Both loaders share loadJob and retry failed fetches with growing delays before reporting
 * an error.
 */
package com.obnetor.xfanmanga.ui.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.category.Category
import com.obnetor.xfanmanga.data.category.CategoryRepository
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.NetworkResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoryExploreViewModel(
    private val categoryRepo: CategoryRepository,
    private val mangaRepo: MangaRepository
) : ViewModel() {

    /**
     * Single holder of the UI state; every change goes through update, so coroutines copy from the
     * latest value.
     */
    private val _state = MutableStateFlow(CategoryExploreState())
    val state: StateFlow<CategoryExploreState> = _state

    /** The page load in flight; a new selection cancels it, so an older answer never replaces the newer one. */
    private var loadJob: Job? = null

    fun init() {
        // Proceeds only while the state is loading and holds no categories, so a repeated call
        // after the list has arrived does nothing.
        if (_state.value.loading && _state.value.categories.isEmpty()) {
            viewModelScope.launch {
                _state.update { it.copy(loading = true, error = null) }
                val result = runCatching { categoryRepo.fetchCategories() }
                result.onSuccess { list ->
                    _state.update { it.copy(categories = list) }
                    refresh()
                }.onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
                }
            }
        }
    }

    fun refresh() {
        // Cancelling first means only the newest filter set can write its result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, page = 1) }
            // The snapshot is taken after the reset, so filters written by the setters just before
            // this call are used for every retry.
            val s = _state.value
            val catId = s.selectedCategory?.documentId
            var attempt = 0
            val maxRetries = 3
            // attempt runs from 0 to 3, which allows four fetches with waits of 1 s, 2 s and 3 s
            // between them; only the last failure sets the error.
            while (attempt <= maxRetries) {
                when (val res = mangaRepo.fetchFiltered(
                    categoryDocumentId = catId,
                    emptyList(),
                    page = 1,
                    pageSize = s.pageSize,
                    unlockStatus = unlockParam(s.unlock),
                    sort = s.sort.param
                )) {
                    is NetworkResult.Success -> {
                        val (items, meta) = res.data
                        val pg = meta?.page ?: 1
                        val pc = meta?.pageCount ?: 1
                        // hasMore compares the server's page with its page count; with no meta
                        // both default to 1, so hasMore is false.
                        _state.update { it.copy(loading = false, items = items, page = 1, hasMore = pg < pc) }
                        return@launch
                    }
                    is NetworkResult.Error -> {
                        if (attempt == maxRetries) {
                            _state.update { it.copy(loading = false, error = "加载失败，已重试${maxRetries}次：${res.exception.message}") }
                            return@launch
                        }
                        attempt++
                        delay(1000L * attempt)
                    }
                    is NetworkResult.Loading -> _state.update { it.copy(loading = true, error = null) }
                }
            }
        }
    }

    fun loadNextPage() {
        val s = _state.value
        // Skips while a load runs or when no page remains, so a page is not requested twice and
        // loadJob is not overwritten by a second append.
        if (!s.hasMore || s.loading) return
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            var attempt = 0
            val maxRetries = 3
            // Page, filters and existing items come from the snapshot taken before launch; a
            // refresh started meanwhile cancels this load (loadJob), so the merge never mixes them.
            val nextPage = s.page + 1
            while (attempt <= maxRetries) {
                when (
                    val res = mangaRepo.fetchFiltered(
                        categoryDocumentId = s.selectedCategory?.documentId,
                        emptyList(),
                        page = nextPage,
                        pageSize = s.pageSize,
                        unlockStatus = unlockParam(s.unlock),
                        sort = s.sort.param
                    )
                ) {
                    is NetworkResult.Success -> {
                        val (items, meta) = res.data
                        // Appends to the snapshot's items, so 20 held plus 20 fetched gives 40 in
                        // page order.
                        val merged = s.items + items
                        // Without meta both fall back to nextPage, so hasMore turns false and
                        // paging stops.
                        val pg = meta?.page ?: nextPage
                        val pc = meta?.pageCount ?: nextPage
                        _state.update { it.copy(loading = false, items = merged, page = nextPage, hasMore = pg < pc) }
                        return@launch
                    }
                    is NetworkResult.Error -> {
                        if (attempt == maxRetries) {
                            _state.update { it.copy(loading = false, error = "加载失败，已重试${maxRetries}次：${res.exception.message}") }
                            return@launch
                        }
                        attempt++
                        delay(1000L * attempt)
                    }
                    is NetworkResult.Loading -> _state.update { it.copy(loading = true) }
                }
            }
        }
    }

    fun selectCategory(category: Category?) {
        // The state is written before refresh so that its snapshot sees the new category; a null
        // category becomes a null category id in the fetch.
        _state.update { it.copy(selectedCategory = category) }
        refresh()
    }

    fun setUnlock(filter: UnlockFilter) {
        _state.update { it.copy(unlock = filter) }
        refresh()
    }

    fun setSort(sort: SortOption) {
        _state.update { it.copy(sort = sort) }
        refresh()
    }

    /**
     * All maps to null, so fetchFiltered gets null instead of a status string; the other filters
     * map to fixed strings.
     */
    private fun unlockParam(filter: UnlockFilter): String? = when (filter) {
        UnlockFilter.All -> null
        UnlockFilter.Free -> "free"
        UnlockFilter.VIP -> "VIP"
        UnlockFilter.Locked -> "locked"
    }
}
