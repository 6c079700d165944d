package com.obnetor.xfanmanga.ui.ranking

/**
 * UI state for the ranking screen
 *
 * @property selectedType Currently selected ranking type (日/周/月)
 * @property dailyRanking Daily ranking items
 * @property weeklyRanking Weekly ranking items
 * @property monthlyRanking Monthly ranking items
 * @property isLoading Whether data is being loaded
 * @property error Error message if any
 * @property isShowingSwitchHint Whether showing the switch hint indicator
 * @property targetRankingType Target ranking type when switching
 * @property isAtBottom Whether user is at the bottom of the list
 */
data class RankingUiState(
    val selectedType: RankingType = RankingType.DAILY,
    val dailyRanking: List<RankingMangaItem> = emptyList(),
    val weeklyRanking: List<RankingMangaItem> = emptyList(),
    val monthlyRanking: List<RankingMangaItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isShowingSwitchHint: Boolean = false,
    val targetRankingType: RankingType? = null,
    val isAtBottom: Boolean = false
) {
    /**
     * Get current ranking list based on selected type
     */
    val currentRanking: List<RankingMangaItem>
        get() = when (selectedType) {
            // Each type keeps its own list, so switching types shows the cached list at once; an
            // unloaded type gives an empty list, not null.
            RankingType.DAILY -> dailyRanking
            RankingType.WEEKLY -> weeklyRanking
            RankingType.MONTHLY -> monthlyRanking
        }

    /**
     * Check if current state has data
     */
    val hasData: Boolean
        get() = currentRanking.isNotEmpty()

    /**
     * Check if current state is empty (not loading, no error, but no data)
     */
    val isEmpty: Boolean
        get() = !isLoading && !hasData && error == null

    /**
     * Get next ranking type after the given one
     */
    fun getNextRankingType(currentType: RankingType): RankingType? {
        // Fixed order DAILY → WEEKLY → MONTHLY; MONTHLY is last and has no successor, so null
        // means there is nothing to switch to.
        return when (currentType) {
            RankingType.DAILY -> RankingType.WEEKLY
            RankingType.WEEKLY -> RankingType.MONTHLY
            RankingType.MONTHLY -> null
        }
    }

    /**
     * Check if can switch to next ranking type
     */
    fun canSwitchToNext(): Boolean {
        // Depends only on selectedType, not on whether any list holds data, so it is false only
        // while MONTHLY is selected.
        return getNextRankingType(selectedType) != null
    }
}
