package com.obnetor.xfanmanga

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {
    private val field get() = composeRule.onNode(hasSetTextAction())
    private val names get() = server.mangas.map { it.name }

    @Test
    fun searchesByNameKeepsTheQueryInHistoryAndClearsIt() {
        val query = "海"
        // The expected names are the manga whose name or pinyinName contains the query. The
        // comparisons below use sets, so the result order does not matter.
        val matching = server.mangas.filter { query in it.name || query in it.pinyinName }.map { it.name }
        clickText("搜索")
        waitForText("开始搜索你想看的作品吧")
        field.performTextInput(query)
        composeRule.waitUntil(10_000) { shownInOrder(names).toSet() == matching.toSet() }

        field.performTextClearance()
        waitForText("清空全部")
        // With an empty query no manga names are shown, only the history with its 清空全部 action.
        assertEquals(emptyList<String>(), shownInOrder(names))
        // The chip's click as TalkBack sends it: Robolectric measures Chinese text nearly 0 wide, so
        // a touch at the chip's centre would land on its delete icon.
        waitForText(query).performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitUntil(10_000) { shownInOrder(names).toSet() == matching.toSet() }

        field.performTextClearance()
        clickText("清空全部")
        waitForText("开始搜索你想看的作品吧")
        // After 清空全部 the query chip is gone too, so no node carries the query's text.
        assertEquals(0, composeRule.onAllNodesWithText(query).fetchSemanticsNodes().size)
    }

    @Test
    fun tappingAResultClearsTheQueryAndOpensTheDetail() {
        val manga = server.mangas.first { it.pinyinName.startsWith("xinghai") }
        clickText("搜索")
        field.performTextInput("xinghai")
        clickText(manga.name)
        waitForText("作者：${manga.author ?: "未知"}")
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back from the detail page returns to search with an empty field, so the history row with
        // 清空全部 shows again.
        waitForText("清空全部")
    }
}
