package com.obnetor.xfanmanga

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ShellTest : AppTest() {
    @Test
    fun startsOnHomeSwitchesTabsAndExitsOnDoubleBack() {
        listOf("首页", "分类", "搜索", "排行榜", "我的").forEach { waitForText(it) }
        clickText("分类")
        // Indexing the first match tolerates more than one node reading 分类 once that tab is open.
        composeRule.onAllNodesWithText("分类")[0].assertExists()
        waitForText("全部")

        clickText("首页")
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        // The first back press must only raise the exit toast, which ShadowToast records, and must
        // leave the activity running.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(composeRule.activity.isFinishing)
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        assertTrue(composeRule.activity.isFinishing)
    }
}
