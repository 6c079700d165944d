/*
 * Opens a manga detail and checks its title, summary and chapter list in both sort orders. It
 * checks that a like raises the count and is stored. It checks that choosing a score is saved on
 * the server and changes the shown aggregate, and that a logged-out tap on the rating opens login.
 * Expected texts are computed from the replacement server's data.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName

class MangaDetailTest : AppTest() {
    /**
     * Order -2 puts this rule outside rules of default order, AppTest's chain included, so
     * methodName is set before the setup reads user.
     */
    @get:Rule(order = -2)
    val testName = TestName()
    /**
     * Only tests whose names start with "loggedOut" begin without a stored token.
     */
    override val user: String? get() = if (testName.methodName.startsWith("loggedOut")) null else "reader"

    private fun ratingText(doc: String): String {
        val rs = server.ratings.filter { it.mangaDocumentId == doc }
        // Rounds the mean score to one decimal. Scores 8 and 7 give 15 × 10.0 / 2 = 75.0, which
        // rounds to 75 and then 7.5, formatted as "7.5（2）".
        return String.format("%.1f（%d）", Math.round(rs.sumOf { it.score } * 10.0 / rs.size) / 10.0, rs.size)
    }

    private fun chapterTops(titles: List<String>) =
        titles.map { composeRule.onNodeWithText(it).getBoundsInRoot().top.value }

    @Test
    fun showsTitleSummaryAndChaptersInEitherOrder() {
        val manga = server.mangas.first()
        openManga(manga.name)
        waitForText(manga.summary)
        waitForText(manga.name)
        openChapterSheet()
        val titles = manga.chapters.sortedBy { it.index }.map { it.title }
        waitForText(titles.last())
        // Titles are taken in index order, so ascending tops mean the sheet lists chapters from
        // the lowest index down the page.
        assertEquals(chapterTops(titles).sorted(), chapterTops(titles))
        // Tapping "升序" switches the label to "降序" and reverses the list.
        clickText("升序")
        waitForText("降序")
        assertEquals(chapterTops(titles).sortedDescending(), chapterTops(titles))
    }

    @Test
    fun likeRaisesTheCountAndIsStored() {
        val manga = server.mangas.first()
        openManga(manga.name)
        // The trailing space in "喜欢 " targets the like chip with its count.
        composeRule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("喜欢 ", substring = true))
        // The chip shows 0 until the count arrives, so the click waits for the server's count.
        val likes = server.userActives.count { it.mangaDocumentId == manga.documentId && it.category == "like" }
        clickText("喜欢 $likes")
        waitForText("喜欢 ${likes + 1}")
        assertTrue(manga.documentId in server.likes("reader"))
    }

    @Test
    fun choosingAScoreStoresItAndUpdatesTheAggregate() {
        val manga = server.mangas[1]
        openManga(manga.name)
        val before = ratingText(manga.documentId)
        // Tapping the aggregate opens the score picker, whose score buttons are found by content
        // description.
        clickText(before)
        composeRule.waitUntil(10_000) { runCatching { composeRule.onNodeWithContentDescription("7分").assertExists() }.isSuccess }
        composeRule.onNodeWithContentDescription("7分").performClick()
        composeRule.waitUntil(10_000) { server.rating("reader", manga.documentId) == 7 }
        // The new aggregate must differ from the old one, which shows the stored 7 was counted.
        waitForText(ratingText(manga.documentId).also { assertTrue(it != before) })
    }

    @Test
    fun loggedOutTappingTheRatingOpensLogin() {
        val manga = server.mangas.first()
        openManga(manga.name)
        clickText(ratingText(manga.documentId))
        waitForText("账号登录")
    }
}
