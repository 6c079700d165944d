/*
 * Reads chapters up to a chosen page and then checks the browsing-history list. It checks that an
 * entry names the manga and chapter and resumes at the saved page. It also checks that deleting
 * and clearing empty the list and that entries are listed newest first.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryTest : AppTest() {
    private fun openHistory() {
        clickText("我的")
        clickText("浏览历史")
    }

    private fun readToPage(manga: String, chapter: String, pageNo: Int, total: Int) {
        readChapter(manga, chapter)
        seekPage(pageNo, total)
        pressBack()
        pressBack()
    }

    @Test
    fun showsTheChapterReadReopensItAtThePageAndDeletes() {
        val manga = server.mangas.first()
        val chapter = manga.chapters.first()
        readToPage(manga.name, chapter.title, 5, chapter.pagesCount)
        openHistory()
        waitForText(manga.name)
        waitForText(chapter.title)
        clickText("继续阅读")
        // Resuming opens the reader at the saved page, shown as "5/total".
        waitForText("5/${chapter.pagesCount}")
        pressBack()
        // Going back shows the saved progress in the entry's text.
        waitForText("读到第 5 / ${chapter.pagesCount} 页")
        composeRule.onNodeWithContentDescription("删除").performClick()
        waitForText("暂无浏览记录")
    }

    @Test
    fun listsNewestFirstAndClearAllEmptiesIt() {
        val (first, second) = server.mangas.take(2)
        for (manga in listOf(first, second)) readToPage(manga.name, manga.chapters.first().title, 2, manga.chapters.first().pagesCount)
        openHistory()
        waitForText("共 2 条记录")
        // Tops are measured with the later-read manga first. They must already be ascending, for
        // example [120, 340] passes and [340, 120] fails.
        val tops = listOf(second, first).map { composeRule.onNodeWithText(it.name).getBoundsInRoot().top.value }
        assertEquals(tops.sorted(), tops)
        clickText("清空")
        // Clearing asks for confirmation, and the list empties only after "确定".
        clickText("确定")
        waitForText("暂无浏览记录")
    }
}
