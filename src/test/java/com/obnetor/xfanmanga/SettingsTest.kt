package com.obnetor.xfanmanga

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.room.Room
import coil.Coil
import coil.ImageLoader
import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.settings.AccentColorOption
import com.obnetor.xfanmanga.data.settings.ThemeOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import com.obnetor.xfanmanga.ui.about.CONTRIBUTORS
import com.obnetor.xfanmanga.ui.theme.accentColorScheme
import com.obnetor.xfanmanga.ui.theme.accentDisplayName
import java.net.UnknownHostException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class SettingsTest : AppTest() {
    /** Clicks a row that may lie below the screen's end, as a user scrolls to it first. */
    private fun scrollClick(text: String) {
        // performScrollTo first brings the row into view, so the click lands on it even when it
        // starts below the visible area.
        waitForText(text).performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    private fun openSettings() {
        clickText("我的")
        scrollClick("设置")
        waitForText("账号信息")
    }

    /** The colour [text] is drawn in, as its text layout resolved it. */
    private fun textColor(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        val node = composeRule.onAllNodesWithText(text)[0].fetchSemanticsNode()
        // The action appends the node's layout to results, and the colour is taken from that
        // layout's input style. The !! requires the node to be text that defines the action.
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.first().layoutInput.style.color
    }

    /**
     * A luminance above 0.5 means light text, which the test reads as a dark theme. For example,
     * white text gives 1.0 and black gives 0.0.
     */
    private fun isDark() = textColor("账号信息").luminance() > 0.5f

    /**
     * Each use reads the settings flow's current first value, so an assertion sees what is saved
     * at that moment.
     */
    private val savedTheme get() = runBlocking { ThemePreferences(context).settingsFlow.first() }

    private fun cachedPages(): Long {
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "xfanmanga.db").allowMainThreadQueries().build()
        return runBlocking { db.chapterDao().getTotalCachedPages() }.also { db.close() }
    }

    @Test
    fun darkThemeAppliesAtOnceAndToANewActivity() {
        openSettings()
        // The screen starts light with 跟随系统 selected. Choosing 暗色 must recolour the text without a
        // restart and also save ThemeOption.Dark.
        assertFalse(isDark())
        clickText("跟随系统")
        clickText("暗色")
        composeRule.waitUntil(5_000) { isDark() }
        assertEquals(ThemeOption.Dark, savedTheme.option)

        // recreate restarts the activity. The theme must be dark again there, and 暗色 must still be
        // shown as the choice.
        composeRule.activityRule.scenario.recreate()
        openSettings()
        composeRule.waitUntil(5_000) { isDark() }
        waitForText("暗色")
    }

    @Test
    fun anotherAccentIsSavedAndAppliedAndBackLeavesWithASnackbar() {
        openSettings()
        waitForText("关闭自适应颜色后可选择预设主题")
        // onNode requires exactly one toggleable node, the adaptive-colour switch. Turning it off
        // makes the preset accents selectable, and the test expects dynamicColor to be saved as
        // false.
        composeRule.onNode(isToggleable()).performClick()
        val name = accentDisplayName(AccentColorOption.Green)
        clickText(name)
        composeRule.waitUntil(5_000) { savedTheme.accent == AccentColorOption.Green }
        assertEquals(false, savedTheme.dynamicColor)
        // The selected swatch's name is drawn in the new scheme's primary colour.
        composeRule.waitUntil(5_000) { textColor(name) == accentColorScheme(AccentColorOption.Green, false).primary }
        // Leaving by back must show the 设置已保存 snackbar and return to a page showing 浏览历史.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("设置已保存")
        waitForText("浏览历史")
    }

    @Test
    @Config(qualifiers = "h900dp") // tall enough to show 最近更新's first manga above the tab bar
    fun cacheCleanupEmptiesTheChapterCacheAfterReading() {
        // The newest manga heads 最近更新.
        val manga = server.mangas.maxBy { it.updatedAt }
        waitForText("最近更新")
        waitForText(manga.name)
        // When several nodes show the manga's name, the last one is clicked.
        composeRule.onAllNodesWithText(manga.name).onLast().performClick()
        // The floating button's text is hidden from the merged tree.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("开始阅读", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("开始阅读", useUnmergedTree = true).performClick()
        waitForText("1/${manga.chapters.first().pagesCount}")
        // Opening the first page must already have written pages to the cache. Otherwise the later
        // check for 0 would pass trivially.
        assertTrue(cachedPages() > 0)
        // Two back presses leave the reader and then the detail page.
        repeat(2) { composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() } }
        openSettings()
        scrollClick("缓存管理")
        // Clearing may finish after the click, so the count is polled until it reaches 0.
        composeRule.waitUntil(5_000) { cachedPages() == 0L }
    }

    @Test
    fun aboutListsTheContributorsAndOpensTheirLinks() {
        // The contributors' avatars live on another host: answer them with an unknown host.
        val localOnly = object : Dns {
            override fun lookup(hostname: String) =
                if (hostname == "127.0.0.1") Dns.SYSTEM.lookup(hostname) else throw UnknownHostException(hostname)
        }
        Coil.setImageLoader(ImageLoader.Builder(context).okHttpClient(OkHttpClient.Builder().dns(localOnly).build()).build())
        openSettings()
        scrollClick("关于")
        val list = composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling to each contributor in turn shows that every one is listed. The list then goes
        // down to 开源许可 and back up, so the first contributor is on screen to be clicked.
        CONTRIBUTORS.forEach { list.performScrollToNode(hasText(it.name)) }
        list.performScrollToNode(hasText("开源许可"))
        list.performScrollToNode(hasText(CONTRIBUTORS[0].name))
        clickText(CONTRIBUTORS[0].name)
        // Under Robolectric, started activities are recorded rather than launched. The click must
        // have sent ACTION_VIEW with the first contributor's homepage as its data.
        val opened = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(CONTRIBUTORS[0].homepage, opened.dataString)
    }
}
