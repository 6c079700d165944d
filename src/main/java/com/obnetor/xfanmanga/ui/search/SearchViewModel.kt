/*
 * Drives a search screen from one immutable UI state. Each query change updates the visible query
 * at once, while a debounced, deduplicated query stream runs repository searches and folds their
 * results, errors and loading flag into that state. Successful queries are saved to the search
 * history and the recent list is then reloaded from it.
 */
package com.obnetor.xfanmanga.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.search.SearchHistoryRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(
    private val repo: MangaRepository,
    private val history: SearchHistoryRepository
) : ViewModel() {
    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /**
     * Kept apart from state.query so typing updates the field immediately while searches wait for
     * input to settle.
     */
    private val queryFlow = MutableStateFlow("")

    /**
     * Collection starts before the history load, so the initial empty query clears items after the
     * debounce.
     */
    init { observeQuery(); viewModelScope.launch { val recent = history.list(); _state.update { it.copy(recent = recent) } } }

    fun onQueryChange(q: String) { _state.update { it.copy(query = q) }; queryFlow.value = q }
    fun onSearch(q: String) = onQueryChange(q)

    private fun observeQuery() {
        viewModelScope.launch {
            // A search runs only after 300 ms without a new value, and a value equal to the last
            // emitted one is dropped. collectLatest cancels an unfinished search when a newer
            // query arrives, so stale results never overwrite newer ones.
            queryFlow
                .debounce(300)
                .distinctUntilChanged()
                .collectLatest { q ->
                    if (q.isBlank()) { _state.update { it.copy(items = emptyList(), error = null, loading = false) }; return@collectLatest }
                    _state.update { it.copy(loading = true, error = null) }
                    when (val res = repo.search(q)) {
                        is NetworkResult.Success -> {
                            // Only the first component of the result data becomes the list items.
                            _state.update { it.copy(loading = false, items = res.data.first, error = null) }
                            // Record the successful query in the search history
                            viewModelScope.launch { history.save(q); _state.update { it.copy(recent = history.list()) } }
                        }
                        is NetworkResult.Error -> _state.update { it.copy(loading = false, error = res.exception.message) }
                        is NetworkResult.Loading -> _state.update { it.copy(loading = true, error = null) }
                    }
                }
        }
    }

    fun onSelectRecent(q: String) { onQueryChange(q) }
    fun onRemoveRecent(q: String) { viewModelScope.launch { history.remove(q); _state.update { it.copy(recent = history.list()) } } }
    fun onClearRecents() { viewModelScope.launch { history.clear(); _state.update { it.copy(recent = emptyList()) } } }
    /**
     * Resetting queryFlow too lets the blank branch clear results after the debounce.
     */
    fun clearQuery() { _state.update { it.copy(query = "") }; queryFlow.value = "" }
}
