/*
 * Exposes reading history as a StateFlow built from the reading-progress repository. On creation
 * it collects the repository's observable stream and rebuilds the whole state from each emitted
 * list. Separately, refresh does a one-shot fetch that writes the same state, so whichever write
 * lands last wins. Delete and clear call the repository and then refresh, even when that call
 * threw.
 */
package com.obnetor.xfanmanga.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.chapter.ReadingProgressRepository
import com.obnetor.xfanmanga.data.local.entity.ReadingProgressEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val repo: ReadingProgressRepository
) : ViewModel() {

    /**
     * Starts as loading so the screen shows progress until the first emission or fetch arrives.
     */
    private val _state = MutableStateFlow(HistoryState(loading = true))
    val state: StateFlow<HistoryState> = _state

    init {
        viewModelScope.launch {
            // 实时跟随仓库中的阅读记录
            repo.observeAll().collectLatest { list ->
                _state.value = HistoryState(
                    loading = false,
                    error = null,
                    items = list.map { it.toItem() }
                )
            }
        }
    }

    fun refresh() {
        // The copy keeps the current items visible while the fetch runs.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { repo.listAll() }
                .onSuccess { list ->
                    _state.value = HistoryState(
                        loading = false,
                        error = null,
                        items = list.map { it.toItem() }
                    )
                }
                .onFailure { e ->
                    _state.value = HistoryState(
                        loading = false,
                        error = e.message,
                        items = emptyList()
                    )
                }
        }
    }

    fun delete(mangaDocumentId: String) {
        viewModelScope.launch {
            // A repository failure is swallowed here, and the following refresh reloads whatever
            // the repository then holds.
            runCatching { repo.delete(mangaDocumentId) }
            refresh()
        }
    }

    fun clearAll() {
        viewModelScope.launch {
            runCatching { repo.clearAll() }
            refresh()
        }
    }

    private fun ReadingProgressEntity.toItem(): HistoryItem =
        HistoryItem(
            mangaDocumentId = mangaDocumentId,
            chapterDocumentId = chapterDocumentId,
            chapterTitle = chapterTitle,
            mangaTitle = mangaTitle,
            lastPageIndex = lastPageIndex,
            pagesCount = pagesCount
        )
}
