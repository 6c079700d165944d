/*
 * Checks the home feed against the replacement server's data. The newest-updated and top daily
 * titles must appear in their sections, a tap opens the detail, and the weekly section's "显示更多"
 * opens the weekly ranking tab in weekly order.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class HomeTest : AppTest() {
    /** The titles shown in the row under the [section] header. */
    private fun titlesUnder(section: String): List<String> {
        // Looks for titles in a band just below the header, three header-heights tall. A header 40
        // px tall ending at y = 200 accepts titles whose top is between 200 and 320.
        val header = scrollTo(section).fetchSemanticsNode().boundsInRoot
        return server.mangas.map { it.name }.filter { name ->
            composeRule.onAllNodesWithText(name).fetchSemanticsNodes()
                .any { it.positionInRoot.y in header.bottom..header.bottom + header.height * 3 }
        }
    }

    @Test
    fun showsTheFeedOpensADetailAndTheWeeklyRanking() {
        val recent = server.mangas.maxBy { it.updatedAt }
        val daily = server.mangas.maxBy { it.daily }
        waitForText("推荐登录占位", substring = true)
        composeRule.waitUntil(10_000) { recent.name in titlesUnder("最近更新") }
        composeRule.waitUntil(10_000) { daily.name in titlesUnder("每日热门") }

        clickText(daily.name)
        waitForText("作者：${daily.author ?: "未知"}")

        // No idle wait is needed here, because clickShowMore starts with scrollTo, which waits for
        // the section header.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        clickShowMore("每周热门")
        composeRule.onNode(hasText("周榜") and isSelected()).assertExists()
        val weekly = server.mangas.sortedByDescending { it.weekly }.map { it.name }
        // Only the first three shown, in reading order, must follow the server's weekly counts.
        composeRule.waitUntil(10_000) { shownInOrder(weekly).take(3) == weekly.take(3) }
    }
}

/** Taps the 显示更多 beside the home section header [section] (scrolled into view). */
fun AppTest.clickShowMore(section: String) {
    val header = scrollTo(section).fetchSemanticsNode().boundsInRoot
    val buttons = composeRule.onAllNodesWithText("显示更多")
    // Picks the "显示更多" whose vertical centre lies within the header's top-to-bottom span, which
    // separates it from the same label in other sections.
    buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in header.top..header.bottom }].performClick()
    composeRule.waitForIdle()
}
