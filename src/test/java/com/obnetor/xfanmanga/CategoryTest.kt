/*
 * Checks the category page grid against the replacement server's manga list on a fixed 360×640dp
 * screen. It covers the default order, category and lock filters, the newest-first sort, paging on
 * scroll and the tag page. Each step polls the titles on screen until they match the expectation
 * or the 10 s wait runs out.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h640dp")
class CategoryTest : AppTest() {
    private val names get() = server.mangas.map { it.name }

    /**
     * Ordered mode compares only a prefix: with three expected names it passes when the first
     * three titles in reading order are those names, whatever follows. Unordered mode needs
     * exactly the same set of titles on screen.
     */
    private fun waitForGrid(expected: List<String>, ordered: Boolean = false) = composeRule.waitUntil(10_000) {
        val shown = shownInOrder(names)
        if (ordered) shown.take(expected.size) == expected else shown.toSet() == expected.toSet()
    }

    @Test
    fun categoryLockFilterAndSortReloadTheGrid() {
        // The grid's default order is by id, highest first.
        val newestById = server.mangas.sortedByDescending { it.id }.take(3).map { it.name }
        clickText("分类")
        waitForGrid(newestById, ordered = true)

        clickText("科幻")
        waitForGrid(server.mangas.filter { it.category.name == "科幻" }.map { it.name })

        // "全部" clears the category filter before the lock filter is chosen, so only lock status
        // narrows the grid.
        clickText("全部")
        clickText("锁定")
        waitForGrid(server.mangas.filter { it.lockStatus == "locked" }.map { it.name })

        clickText("全部状态")
        waitForGrid(newestById, ordered = true)
        clickText("最新上架")
        waitForGrid(server.mangas.sortedByDescending { it.createdAt }.take(3).map { it.name }, ordered = true)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val byId = server.mangas.sortedByDescending { it.id }.map { it.name }
        clickText("分类")
        waitForText(byId[0])
        // Index 24 brings the 25th item into view. byId[25], the 26th, can only appear once the
        // next page has loaded.
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(24)
        waitForText(byId[25])
    }

    @Test
    fun tagPageListsEveryMangaWithTheTag() {
        val manga = server.mangas.first()
        val tag = manga.tags.last().name
        clickText("搜索")
        // The search is by pinyinName, not by the displayed name.
        composeRule.onNode(hasSetTextAction()).performTextInput(manga.pinyinName)
        clickText(manga.name)
        clickText(tag)
        waitForGrid(server.mangas.filter { m -> m.tags.any { it.name == tag } }.map { it.name })
    }
}
