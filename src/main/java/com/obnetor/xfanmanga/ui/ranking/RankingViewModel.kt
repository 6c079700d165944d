package com.obnetor.xfanmanga.ui.ranking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.manga.Manga
import com.obnetor.xfanmanga.data.manga.MangaRepository
import com.obnetor.xfanmanga.data.manga.PopularityPeriod
import com.obnetor.xfanmanga.data.network.NetworkResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Extension function to convert Manga to RankingMangaItem
private fun Manga.toRankingItem(rank: Int): RankingMangaItem {
    // Missing fields become empty strings or the fallback category so the item never holds null;
    // cover is preferred over poster.
    return RankingMangaItem(
        id = documentId ?: "",
        title = title,
        coverUrl = cover ?: poster ?: "",
        category = categoryName ?: "未分类",
        description = summary ?: "",
        rank = rank
    )
}

class RankingViewModel(
    private val repo: MangaRepository,
    initialType: RankingType = RankingType.DAILY
) : ViewModel() {

    private val _uiState = MutableStateFlow(RankingUiState(selectedType = initialType))
    val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()

    init {
        // Loading starts on construction, so the first state emitted to collectors may already
        // have isLoading true.
        loadRankingData()
    }

    /**
     * Load all ranking data (daily, weekly, monthly) concurrently
     */
    fun loadRankingData() {
        viewModelScope.launch {
            // Clearing error here means a retry hides the previous failure while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // Load all three rankings concurrently
                val results = awaitAll(
                    async { repo.fetchPopular(PopularityPeriod.Daily) },
                    async { repo.fetchPopular(PopularityPeriod.Weekly) },
                    async { repo.fetchPopular(PopularityPeriod.Monthly) }
                )

                // Check if any request failed
                val error = results.firstOrNull { it is NetworkResult.Error }
                // One failed period discards all three results, so the screen never shows partial
                // rankings; the first error in daily, weekly, monthly order supplies the message.
                if (error is NetworkResult.Error) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.exception.message ?: "加载排行榜数据失败"
                    )
                    // Leaves the previously loaded rankings in state; only isLoading and
                    // error change.
                    return@launch
                }

                // Extract data from successful results with correct type
                val dailyManga = (results[0] as? NetworkResult.Success)?.data ?: emptyList()
                // Indices follow the awaitAll argument order (0 daily, 1 weekly, 2 monthly), so
                // reordering the async calls would swap the lists.
                val weeklyManga = (results[1] as? NetworkResult.Success)?.data ?: emptyList()
                val monthlyManga = (results[2] as? NetworkResult.Success)?.data ?: emptyList()

                // Convert to RankingMangaItem with proper ranking
                val dailyRanking = dailyManga.mapIndexed { index, manga ->
                    manga.toRankingItem(index + 1)
                }

                // Ranks are 1-based list positions, e.g. the third manga gets rank 3; the screen
                // marks ranks 1 to 3 as the top three.
                val weeklyRanking = weeklyManga.mapIndexed { index, manga ->
                    manga.toRankingItem(index + 1)
                }

                val monthlyRanking = monthlyManga.mapIndexed { index, manga ->
                    manga.toRankingItem(index + 1)
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    dailyRanking = dailyRanking,
                    weeklyRanking = weeklyRanking,
                    monthlyRanking = monthlyRanking,
                    error = null
                )
            } catch (e: Exception) {
                // Catches exceptions thrown by the fetches or mapping; the prior ranking lists are
                // kept.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "加载失败: ${e.message}"
                )
            }
        }
    }

    /**
     * Handle ranking type selection change
     * @param type The ranking type to display
     */
    fun selectRankingType(type: RankingType) {
        _uiState.value = _uiState.value.copy(selectedType = type)
    }

    /**
     * Retry loading data after error
     */
    fun retry() {
        loadRankingData()
    }

    /**
     * Show switch hint for the next ranking type
     */
    fun showSwitchHint() {
        val currentState = _uiState.value
        val nextType = currentState.getNextRankingType(currentState.selectedType)

        // When there is no next type the hint stays in whatever state it had.
        if (nextType != null) {
            _uiState.value = currentState.copy(
                isShowingSwitchHint = true,
                targetRankingType = nextType
            )
        }
    }

    /**
     * Hide switch hint
     */
    fun hideSwitchHint() {
        _uiState.value = _uiState.value.copy(
            isShowingSwitchHint = false,
            targetRankingType = null
        )
    }

    /**
     * Switch to next ranking type
     */
    fun switchToNextRanking() {
        val currentState = _uiState.value
        val nextType = currentState.getNextRankingType(currentState.selectedType)

        // Switching also clears the hint so it does not point at the type just selected.
        if (nextType != null) {
            _uiState.value = currentState.copy(
                selectedType = nextType,
                isShowingSwitchHint = false,
                targetRankingType = null
            )
        }
    }

    /**
     * Update bottom state
     */
    fun updateBottomState(isAtBottom: Boolean) {
        _uiState.value = _uiState.value.copy(isAtBottom = isAtBottom)
    }

    /**
     * Preload next ranking data
     */
    fun preloadNextRanking() {
        val currentState = _uiState.value
        val nextType = currentState.getNextRankingType(currentState.selectedType)

        if (nextType != null) {
            // An empty list is treated as not loaded, so a period that legitimately returned no
            // manga triggers a reload on each call.
            val hasData = when (nextType) {
                RankingType.DAILY -> currentState.dailyRanking.isNotEmpty()
                RankingType.WEEKLY -> currentState.weeklyRanking.isNotEmpty()
                RankingType.MONTHLY -> currentState.monthlyRanking.isNotEmpty()
            }

            // If next ranking data isn't loaded, load all data
            if (!hasData && !currentState.isLoading) {
                loadRankingData()
            }
        }
    }
}
