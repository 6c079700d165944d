package com.obnetor.xfanmanga.ui.ranking

/**
 * 排行榜类型
 */
enum class RankingType {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    DAILY,      // 日榜
    WEEKLY,     // 周榜
    MONTHLY     // 月榜
}
