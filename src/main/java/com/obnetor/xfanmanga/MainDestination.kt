/*
 * Lists what the main navigation stack can hold: Tab for the bottom-bar roots, and data classes or
 * objects for pages pushed above them. Data classes compare by value, so equal destinations are
 * equal stack entries. isOverlay, true for all but Tab, chooses between the slide and fade
 * transitions.
 */
package com.obnetor.xfanmanga

import com.obnetor.xfanmanga.ui.ranking.RankTab

sealed class MainDestination {
    data class Tab(val tab: MainTab) : MainDestination()
    data class MangaDetail(val documentId: String, val title: String?) : MainDestination()
    /**
     * When chromeVisible is false, MainScreen hides its top bar for this Reader.
     */
    data class Reader(
        val request: ReaderRequest,
        val chromeVisible: Boolean = true,
    ) : MainDestination()
    /** 标签聚合页：展示某个标签下的所有漫画。 */
    data class Tag(val tagName: String) : MainDestination()
    /** 用户行为页：按类别展示用户的行为记录。 */
    data class UserActives(val category: UserActivesCategory) : MainDestination()
    /** 排行榜 */
    data class Ranking(val initialTab: RankTab) : MainDestination()
    /** 关于页 */
    object About : MainDestination()
    /** 更新检查 */
    object UpdateCheck : MainDestination()
    /** 登录 */
    object Login : MainDestination()
    /** 设置 */
    object Settings : MainDestination()
    /** 个人资料编辑 */
    object ProfileSettings : MainDestination()
    /** 浏览历史 */
    object History : MainDestination()
    // 除 Tab 外的目的地都以覆盖层形式显示
    val isOverlay: Boolean get() = this !is Tab
}
