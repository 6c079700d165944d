/*
 * Drives account flows through the Compose UI on top of AppTest's server and start state: refusing
 * a wrong password and then logging in, liking a manga, editing the profile, and logging out. Each
 * test checks both the screen and what the replacement server or the auth DataStore recorded. A
 * TestName rule runs outside AppTest's rules, so user can tell which test is starting when the
 * setup stores a token.
 */
package com.obnetor.xfanmanga

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obnetor.xfanmanga.data.network.KEY_JWT
import com.obnetor.xfanmanga.data.network.authDataStore
import com.obnetor.xfanmanga.ui.settings.AvatarPresets
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * Int.MIN_VALUE makes this the outermost rule, so methodName is already set when AppTest's
     * setup reads user.
     */
    @get:Rule(order = Int.MIN_VALUE)
    val test = TestName()

    /** Only the login test starts logged out. */
    override val user get() = "reader".takeUnless { test.methodName.startsWith("wrongPassword") }

    /**
     * Matches only editable nodes that also carry the given text, so a plain label elsewhere with
     * the same words is never picked.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))

    /** Scrolls a row of a scrolling page into view and taps it. */
    private fun tap(text: String) {
        // The scroll comes before the click because the row can lie below the visible part of the
        // page. waitForText returns the first match only after one exists.
        waitForText(text).performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    /**
     * This is like AppTest.pressBack without waitForIdle. The waitForText or tap that follows does
     * the waiting.
     */
    private fun back() = composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun clickButton(label: String) {
        // Requiring a click action keeps non-clickable text nodes with the same label from being
        // matched.
        composeRule.onNode(hasText(label) and hasClickAction()).performClick()
        composeRule.waitForIdle()
    }

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneLogsIn() {
        clickText("我的")
        tap("离线下载")
        // getTextOfLatestToast reads the last toast that Robolectric recorded. The
        // offline-download row shows that toast without leaving the page.
        assertEquals("功能开发中", ShadowToast.getTextOfLatestToast())
        clickButton("登录")
        field("用户名或邮箱").performTextInput("reader")
        field("密码").performTextInput("wrong")
        clickButton("登录")
        waitForText("账号或密码错误")
        // Replacement overwrites the wrong password instead of appending to it. The error text has
        // to appear first, so the first attempt is known to be refused.
        field("密码").performTextReplacement("reader123")
        clickButton("登录")
        waitForText("读者一号")
        composeRule.onNodeWithText("退出登录").assertExists()
    }

    @Test
    fun aLikedMangaIsListedUnderLikesButNotFavourites() {
        clickText("搜索")
        composeRule.onNode(hasSetTextAction()).performTextInput("雾城")
        clickText("雾城疑案")
        waitForText("作品简介")
        composeRule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("喜欢", substring = true))
        clickText("喜欢", substring = true)
        // Waits on the server's record of reader's likes rather than on the UI, so going back does
        // not race the like request.
        composeRule.waitUntil(10_000) { "m0004" in server.likes("reader") }
        back()
        clickText("我的")
        tap("我的点赞")
        // Three entries are expected: the one just liked plus the other two titles below, which
        // this test does not like itself.
        waitForText("共 3 部")
        listOf("雾城疑案", "烈焰少年", "月下咖啡馆").forEach { waitForText(it) }
        clickText("雾城疑案")
        waitForText("作品简介")
        back()
        // Two backs leave the detail page and then the likes list, returning to the page that
        // holds "我的收藏".
        back()
        tap("我的收藏")
        waitForText("共 2 部")
        waitForText("星海漫游")
        // A like must not add the manga to favourites.
        composeRule.onNodeWithText("雾城疑案").assertDoesNotExist()
    }

    @Test
    fun profileEditChangesTheNicknameAndAvatar() {
        clickText("我的")
        waitForText("读者一号")
        tap("设置")
        clickText("账号信息")
        waitForText("个人资料编辑")
        // The name field holds the current nickname only after the profile loads. Replacing it any
        // earlier would edit the wrong text.
        composeRule.waitUntil(10_000) { runCatching { composeRule.onNode(hasSetTextAction() and hasText("读者一号")).assertExists() }.isSuccess }
        composeRule.onNode(hasSetTextAction() and hasText("读者一号")).performTextReplacement("星际旅人")
        composeRule.onNodeWithContentDescription("预设头像 3").performScrollTo().performClick()
        tap("保存")
        waitGone("个人资料编辑")
        waitForText("星际旅人")
        assertEquals("星际旅人", server.user("reader").displayName)
        // Index 2 pairs with "预设头像 3" because the descriptions count from 1.
        assertEquals(AvatarPresets.PRESET_AVATARS[2].remotePath, server.user("reader").avatar)
    }

    @Test
    fun logoutLeavesTheLoginEntry() {
        clickText("我的")
        waitForText("读者一号")
        tap("退出登录")
        // Logging out leads to the login screen. The back press then returns to the profile page,
        // which shows "未登录".
        waitForText("第三方账号登录")
        back()
        waitForText("未登录")
        waitGone("读者一号")
        // The stored JWT must be gone after logout, not just hidden in the UI.
        assertNull(runBlocking { context.authDataStore.data.first()[KEY_JWT] })
    }
}
