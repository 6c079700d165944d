/*
 * Holds the detail screen state for one manga as a StateFlow. load fetches the detail through the
 * repository and adds reading progress from findLastReading. refreshUserActives then fills in the
 * like and favourite counts and flags. Later answers re-read the current Success state and copy
 * it, so each one patches only its own fields and is dropped once the state has left Success. The
 * companion's preloadDetail warms the repository outside any view model and skips an id for five
 * minutes after a successful preload.
 */
package com.obnetor.xfanmanga.ui.manga

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obnetor.xfanmanga.data.chapter.ReadingProgressRepository
import com.obnetor.xfanmanga.data.manga.MangaDetail
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.useractive.UserActiveRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MangaDetailViewModel(
    private val repo: MangaRepository,
    private val documentId: String,
    private val progressRepo: ReadingProgressRepository? = null,
    private val userActiveRepo: UserActiveRepository? = null,
) : ViewModel() {

    companion object {
        /**
         * This scope belongs to no view model, so preloads outlive the screen. The SupervisorJob
         * keeps one failed preload from cancelling the others.
         */
        private val preloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Read on the main thread and written by preloads on IO threads.
        private val preloadedIds: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        fun preloadDetail(repo: MangaRepository, documentId: String) {
            // An id is recorded only after its preload succeeds, so a failed preload leaves it
            // absent and a later call tries again.
            if (documentId in preloadedIds) return
            preloadScope.launch {
                // Any exception is swallowed and the id is not recorded.
                try {
                    repo.preloadDetail(documentId)
                    preloadedIds.add(documentId)
                    // Allow re-preload after 5 minutes
                    launch {
                        // 5 * 60 * 1000 = 300000 ms. This child coroutine runs in the shared scope
                        // and only removes the id, so preloadDetail will run again for it.
                        delay(5 * 60 * 1000)
                        preloadedIds.remove(documentId)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    private val _uiState = MutableStateFlow<MangaDetailUiState>(MangaDetailUiState.Loading)
    val uiState: StateFlow<MangaDetailUiState> = _uiState

    /**
     * Starting at 0 makes now minus lastLoadTime huge, so the first load never counts as fresh.
     */
    private var lastLoadTime = 0L
    private val DATA_FRESHNESS_MS = 5 * 60 * 1000L // 5 minutes

    private fun refreshUserActives() {
        val repo = userActiveRepo ?: return
        // The state is only a guard: counts and flags are fetched only once a Success state exists
        // to patch.
        val state = _uiState.value as? MangaDetailUiState.Success ?: return

        // Four independent requests finish in any order. Each one copies whatever Success state
        // exists when it returns, so none overwrites another's field.
        viewModelScope.launch {
            val likeCountResult = repo.getCount(documentId, "like")
            if (likeCountResult is NetworkResult.Success) {
                (_uiState.value as? MangaDetailUiState.Success)?.let {
                    _uiState.value = it.copy(likeCount = likeCountResult.data)
                }
            }
        }
        viewModelScope.launch {
            val favCountResult = repo.getCount(documentId, "favourite")
            if (favCountResult is NetworkResult.Success) {
                (_uiState.value as? MangaDetailUiState.Success)?.let {
                    _uiState.value = it.copy(favouriteCount = favCountResult.data)
                }
            }
        }
        viewModelScope.launch {
            val likeActiveResult = repo.getActive(documentId, "like")
            if (likeActiveResult is NetworkResult.Success) {
                (_uiState.value as? MangaDetailUiState.Success)?.let {
                    // Comparing with true turns a null result into false.
                    _uiState.value = it.copy(likeActive = likeActiveResult.data == true)
                }
            }
        }
        viewModelScope.launch {
            val favActiveResult = repo.getActive(documentId, "favourite")
            if (favActiveResult is NetworkResult.Success) {
                (_uiState.value as? MangaDetailUiState.Success)?.let {
                    _uiState.value = it.copy(favouriteActive = favActiveResult.data == true)
                }
            }
        }
    }

    /**
     * keepContent (default: not forced) keeps the shown page while it reloads; a forced reload with
     * keepContent, as after rating, bypasses the HTTP cache without blanking the page.
     */
    fun load(forceRefresh: Boolean = false, keepContent: Boolean = !forceRefresh) {
        val now = System.currentTimeMillis()
        // For example, a load succeeded at t=1000 and load() is called at t=200000: 199000 <
        // 300000 counts as fresh. Fresh data is reused only while the state is Success; after an
        // error or a blank state the fetch runs anyway.
        if (!forceRefresh && now - lastLoadTime < DATA_FRESHNESS_MS) {
            if (_uiState.value is MangaDetailUiState.Success) {
                // The detail stays, but progress may have moved meanwhile (back from the reader).
                viewModelScope.launch {
                    // The state is re-read inside the coroutine because it may have changed since
                    // the check above.
                    val shown = _uiState.value as? MangaDetailUiState.Success ?: return@launch
                    val (lastReading, readIds) = findLastReading(shown.data)
                    (_uiState.value as? MangaDetailUiState.Success)?.let {
                        _uiState.value = it.copy(lastReading = lastReading, readingChapterIds = readIds)
                    }
                }
                return
            }
        }
        
        // Keep current state if already Success
        val currentSuccess = _uiState.value as? MangaDetailUiState.Success
        // keepContent defaults to true for unforced loads, so a shown page is flagged isLoading
        // instead of being replaced by Loading.
        if (currentSuccess != null && keepContent) {
            _uiState.value = currentSuccess.copy(isLoading = true)
        } else {
            _uiState.value = MangaDetailUiState.Loading
        }

        viewModelScope.launch {
            when (val result = repo.fetchDetail(documentId, forceRefresh)) {
                is NetworkResult.Success -> {
                    // The time taken at the start of the call is stored, and only on success, so a
                    // failed fetch does not start a freshness window.
                    lastLoadTime = now
                    val detail = result.data
                    val (lastReading, readIds) = findLastReading(detail)
                    
                    // Build success state first with defaults
                    _uiState.value = MangaDetailUiState.Success(
                        data = detail,
                        lastReading = lastReading,
                        readingChapterIds = readIds,
                        isLoading = false,
                        ascending = (_uiState.value as? MangaDetailUiState.Success)?.ascending ?: true,
                    )

                    // Then sync extended states (counts and active)
                    refreshUserActives()
                }
                is NetworkResult.Error -> {
                    _uiState.value = MangaDetailUiState.Error(result.exception.message ?: "加载失败")
                }
                is NetworkResult.Loading -> {
                    // A Loading answer never replaces a page that is already shown.
                    if (_uiState.value !is MangaDetailUiState.Success) {
                        _uiState.value = MangaDetailUiState.Loading
                    }
                }
            }
        }
    }

    /** Finds the latest read chapter of [detail] and the ids of the chapters read. */
    private suspend fun findLastReading(detail: MangaDetail): Pair<LastReading?, Set<String>> {
        var lastReading: LastReading? = null
        var latestTime = Long.MIN_VALUE
        val readIds = mutableSetOf<String>()
        // Without a progress repository the result is (null, empty set).
        progressRepo?.let { prog ->
            // Progress is one row per manga, keyed by the manga id; its chapter id
            // picks the chapter in the list.
            val p = prog.getProgress(documentId) ?: return@let
            // The single progress row can match only chapters whose id equals its chapter id.
            // Chapters without an id are skipped.
            detail.chapters.forEach { ch ->
                val id = ch.documentId ?: return@forEach
                if (p.chapterDocumentId != id) return@forEach
                readIds.add(id)
                // latestTime starts at Long.MIN_VALUE, so the first matching chapter wins. A later
                // chapter with the same id is not taken, because its updatedAt is not greater.
                if (p.updatedAt > latestTime) {
                    latestTime = p.updatedAt
                    lastReading = LastReading(
                        chapterDocId = id,
                        chapterTitle = ch.title,
                        pageNumber = (p.lastPageIndex + 1).coerceAtLeast(1), // display page as 1-indexed
                        pagesCount = ch.pagesCount,
                    )
                }
            }
        }
        // The mutable set is copied into a read-only set for the state.
        return lastReading to readIds.toSet()
    }

    /** 章节列表的排列顺序（true = 升序） */
    fun setAscending(ascending: Boolean) {
        // Ignored unless a detail is shown.
        val state = _uiState.value as? MangaDetailUiState.Success ?: return
        _uiState.value = state.copy(ascending = ascending)
    }

    /** Chip click: runs toggleLike in the view model's scope; counts and flags follow the answer. */
    fun onLikeClick() {
        // The Boolean result of toggleLike is dropped here.
        viewModelScope.launch { toggleLike() }
    }

    /** Chip click: runs toggleFavourite in the view model's scope. */
    fun onFavouriteClick() {
        viewModelScope.launch { toggleFavourite() }
    }

    suspend fun toggleLike(): Boolean {
        val repo = userActiveRepo ?: return false
        // The state before the request is kept as a fallback in case it is no longer Success when
        // the answer arrives.
        val current = _uiState.value as? MangaDetailUiState.Success ?: return false
        val result = repo.submit(documentId, "like")
        return if (result is NetworkResult.Success) {
            val newActive = result.data.active
            val newCount = result.data.count
            // Re-reading after submit keeps changes made during the request, such as the sort
            // order. A null active or count leaves the old value in place.
            val latest = _uiState.value as? MangaDetailUiState.Success ?: current
            _uiState.value = latest.copy(
                likeActive = newActive ?: latest.likeActive,
                likeCount = newCount ?: latest.likeCount,
            )
            // After the submitted result is applied, counts and flags are fetched again from the
            // server.
            refreshUserActives()
            true
        } else {
            false
        }
    }

    /**
     * Works like toggleLike for the "favourite" kind. It returns false with no repository, no
     * shown detail or a failed submit.
     */
    suspend fun toggleFavourite(): Boolean {
        val repo = userActiveRepo ?: return false
        val current = _uiState.value as? MangaDetailUiState.Success ?: return false
        val result = repo.submit(documentId, "favourite")
        return if (result is NetworkResult.Success) {
            val newActive = result.data.active
            val newCount = result.data.count
            val latest = _uiState.value as? MangaDetailUiState.Success ?: current
            _uiState.value = latest.copy(
                favouriteActive = newActive ?: latest.favouriteActive,
                favouriteCount = newCount ?: latest.favouriteCount,
            )
            refreshUserActives()
            true
        } else {
            false
        }
    }
}
