/*
 * UI tests of the ranking screen. The tests switch tabs by their labels and check that the shown
 * list follows the server's manga ordered by the chosen period's score. waitForRanking is the
 * shared check. The named period tab must already be selected, and then it polls until the first
 * three names from shownInOrder equal the top three by that score.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import org.junit.Test
import stubserver.Manga

class RankingTest : AppTest() {
    private fun waitForRanking(period: String, popularity: (Manga) -> Int) {
        composeRule.onNode(hasText(period) and isSelected()).assertExists()
        // sortedByDescending is stable, so tied scores keep the server's order. For example, daily
        // scores 9, 7, 7 rank the two manga scoring 7 in the order they are listed.
        val ranked = server.mangas.sortedByDescending(popularity).map { it.name }
        composeRule.waitUntil(10_000) { shownInOrder(ranked).take(3) == ranked.take(3) }
    }

    @Test
    fun listsByDailyPopularitySwitchesToWeeklyAndOpensADetail() {
        clickText("排行榜")
        waitForRanking("日榜") { it.daily }
        clickText("周榜")
        waitForRanking("周榜") { it.weekly }

        val top = server.mangas.maxBy { it.weekly }
        clickText(top.name)
        waitForText("作者：${top.author ?: "未知"}")
    }

    @Test
    fun monthlyRankingFromHomeStartsOnMonthlyAfterTheDailyTab() {
        clickText("排行榜")
        waitForRanking("日榜") { it.daily }
        clickText("首页")
        clickShowMore("每月热门")
        waitForRanking("月榜") { it.monthly }

        clickText("日榜")
        // Back is sent through the dispatcher on the UI thread. The next clickShowMore then checks
        // that opening from home lands on 月榜 again, not on the 日榜 tab picked just before.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        clickShowMore("每月热门")
        waitForRanking("月榜") { it.monthly }
    }
}
