package com.obnetor.xfanmanga

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.room.Room
import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.local.entity.ReadingProgressEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Finds a manga by its name on the search tab and opens its detail page. */
fun AppTest.openManga(name: String) {
    clickText("搜索")
    composeRule.onNode(hasSetTextAction()).performTextReplacement(name)
    // A result is a node that shows the name but is not the search field, which also holds the
    // typed name. Without the second condition the field itself would match at once.
    val result = hasText(name) and !hasSetTextAction()
    composeRule.waitUntil(10_000) { composeRule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
    // When several results contain the name, the first match is clicked.
    composeRule.onAllNodes(result).onFirst().performClick()
    waitForText("作品简介")
}

/** Opens a manga's detail page, then one of its chapters from the chapter sheet. */
fun AppTest.readChapter(manga: String, chapter: String) {
    openManga(manga)
    openChapterSheet()
    clickText(chapter)
    clickText("开始阅读")
}

fun AppTest.openChapterSheet() {
    composeRule.onNodeWithContentDescription("章节列表").performClick()
    composeRule.waitForIdle()
}

/** Drags the reader's page slider to [pageNo] (1-based), as a user does, and waits for it. */
fun AppTest.seekPage(pageNo: Int, total: Int) {
    // The test first waits for a counter ending in /total, so the reader knows its page count
    // before the slider is moved.
    waitForText("/$total", substring = true)
    // The slider's progress is 0-based, so page 40 sets 39f. The helper then waits until the
    // counter reads, for example, 40/95.
    composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(pageNo - 1f) }
    waitForText("$pageNo/$total")
}

class ReaderTest : AppTest() {
    private fun savedProgress(mangaDoc: String): ReadingProgressEntity? {
        // Opens a second Room handle on the database file xfanmanga.db. Main-thread queries are
        // allowed because the test reads synchronously, and the handle is closed after each read.
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "xfanmanga.db").allowMainThreadQueries().build()
        return runBlocking { db.progressDao().getProgress(mangaDoc) }.also { db.close() }
    }

    @Test
    fun pagesThroughAllBatchesOfA95PageChapterAndSavesTheLastPage() {
        val chapter = server.chapter95
        val manga = server.manga(chapter.mangaDocumentId)
        readChapter(manga.name, chapter.title)
        waitForText("1/95")
        // The test expects the loaded count to grow in batches. It shows 40 pages at first and 80
        // once page 40 is reached. The text is gone once the last 15 pages arrive after page 80.
        waitForText("已加载 40/95 页")
        seekPage(40, 95)
        waitForText("已加载 80/95 页")
        seekPage(80, 95)
        waitGone("已加载 80/95 页")
        seekPage(81, 95)
        seekPage(95, 95)
        // lastPageIndex is 0-based, so page 95 of 95 is saved as 94. The test polls because the
        // save may land after the counter updates.
        composeRule.waitUntil { savedProgress(manga.documentId)?.lastPageIndex == 94 }
        assertEquals(chapter.documentId, savedProgress(manga.documentId)?.chapterDocumentId)
    }

    @Test
    fun theEndOfAChapterOpensTheNextChapterAtItsFirstPage() {
        val chapter40 = server.chapter40
        readChapter(server.manga(chapter40.mangaDocumentId).name, chapter40.title)
        seekPage(40, 40)
        // Swiping left on the last page of the 40-page chapter must open chapter95 at page 1. The
        // test therefore relies on chapter95 following chapter40.
        composeRule.onRoot().performTouchInput { swipeLeft() }
        waitForText("1/95")
        waitForText(server.chapter95.title)
    }

    @Test
    fun continueReadingStartsAtTheSavedPage() {
        val chapter = server.chapter95
        readChapter(server.manga(chapter.mangaDocumentId).name, chapter.title)
        seekPage(40, 95)
        waitForText("已加载 80/95 页")
        seekPage(60, 95)
        pressBack()
        clickText("继续阅读")
        // On resume the reader is expected to load batches up to the saved page 60. So 80 pages
        // show as loaded before the counter reads 60/95.
        waitForText("已加载 80/95 页")
        waitForText("60/95")
        // Seeking back to page 10 checks that earlier pages can still be reached after resuming.
        seekPage(10, 95)
    }

    @Test
    fun aPinchedPageHoldsThePagerUntilItIsShownAgainAtFullSize() {
        val chapter40 = server.chapter40
        readChapter(server.manga(chapter40.mangaDocumentId).name, chapter40.title)
        waitForText("1/40")
        composeRule.onRoot().performTouchInput {
            // Two fingers move apart from 30 px to 140 px on each side of the centre, which zooms
            // the page in.
            pinch(center - Offset(30f, 0f), center - Offset(140f, 0f), center + Offset(30f, 0f), center + Offset(140f, 0f))
        }
        composeRule.onRoot().performTouchInput { swipeLeft() }
        composeRule.waitForIdle()
        // While the page is zoomed, the swipe must not turn it, so no node may read 2/40.
        assertEquals(0, composeRule.onAllNodes(hasText("2/40")).fetchSemanticsNodes().size)
        // Going to page 10 and back to page 1 shows page 1 again at full size. That releases the
        // pager, so the next swipe turns the page.
        seekPage(10, 40)
        seekPage(1, 40)
        composeRule.onRoot().performTouchInput { swipeLeft() }
        waitForText("2/40")
    }
}
