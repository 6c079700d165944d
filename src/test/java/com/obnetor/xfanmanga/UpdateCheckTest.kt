package com.obnetor.xfanmanga

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import com.obnetor.xfanmanga.data.update.ReleaseDownloadAssets
import com.obnetor.xfanmanga.data.update.ReleaseDownloadItem
import com.obnetor.xfanmanga.data.update.ReleaseInfo
import com.obnetor.xfanmanga.data.update.UpdateChannel
import com.obnetor.xfanmanga.data.update.UpdatePreferences
import com.obnetor.xfanmanga.ui.update.resolvePreferredDownloadUrl
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class UpdateCheckTest : AppTest() {
    /**
     * Stays empty until beforeStart's starting runs, and autoCheckDone reads it after that.
     */
    private var testName = ""

    /** The tests named atStart… let the daily check run when the app starts. */
    override val autoCheckDone get() = !testName.startsWith("atStart")

    /** Outside AppTest's rules, so it acts before the app starts. */
    @get:Rule(order = -2)
    val beforeStart = object : TestWatcher() {
        override fun starting(description: Description) {
            testName = description.methodName
            // The server is switched to a forced update before the app's first check can read it.
            if ("Forced" in testName) server.forceUpdate()
        }
    }

    private fun openUpdateCheck() {
        clickText("我的")
        waitForText("设置").performScrollTo().performClick()
        waitForText("检查更新").performScrollTo().performClick()
        waitForText("更新通道")
    }

    /** The texts of the Markdown views, which render into TextViews. */
    private fun markdownTexts(view: View = composeRule.activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { markdownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The floating 检查更新 button; its text is hidden from the merged tree. */
    private fun clickCheck() {
        // After the click the test waits for idle, so the dialog or result text has a chance to
        // appear before the caller checks it.
        composeRule.onNodeWithText("检查更新", useUnmergedTree = true).performClick()
        composeRule.waitForIdle()
    }

    /**
     * For example, apk("alpha0.9-1101", "armeabi-v7a") gives publicBase followed by
     * /uploads/apk/xfanmanga-alpha0.9-1101-armeabi-v7a.apk.
     */
    private fun apk(version: String, abi: String) = "${server.publicBase}/uploads/apk/xfanmanga-$version-$abi.apk"

    /**
     * Takes the next recorded started intent off the queue, so a second call does not see it
     * again, and returns its data URI or null.
     */
    private fun openedLink() = shadowOf(composeRule.activity).nextStartedActivity?.dataString

    @Test
    fun stableCheckShowsTheNewerStableVersionAndOpensTheApkForTheDeviceAbi() {
        openUpdateCheck()
        waitForText("当前：稳定通道")
        // The Markdown notes render after the release data arrives, so the test polls the
        // TextViews until the stable release's note shows up.
        composeRule.waitUntil(10_000) { markdownTexts().any { "修复阅读器翻页卡顿" in it } }
        assertTrue(markdownTexts().contains("欢迎使用 xfanmanga 测试版。"))
        clickCheck()
        waitForText("发现新版本 alpha0.9-1101")
        clickText("获取下载链接")
        // Robolectric's device ABI is armeabi-v7a.
        assertEquals(apk("alpha0.9-1101", "armeabi-v7a"), openedLink())
        // Taking the link must also close the dialog.
        waitGone("发现新版本 alpha0.9-1101")
    }

    @Test
    fun betaCheckShowsTheNewerBetaVersion() {
        openUpdateCheck()
        // The switch moves to the beta channel. The test then expects the choice both on screen
        // and saved in UpdatePreferences.
        composeRule.onNode(isToggleable()).performClick()
        waitForText("当前：测试通道")
        assertEquals(UpdateChannel.Beta, runBlocking { UpdatePreferences(context).settingsFlow.first().channel })
        clickCheck()
        waitForText("发现新版本 alpha0.9-1108")
    }

    @Test
    fun withNoNewerVersionTheCheckSaysUpToDate() {
        // With the server made up to date, the check must report that the current stable version
        // is already the latest.
        server.makeUpToDate()
        openUpdateCheck()
        clickCheck()
        waitForText("已是最新")
        waitForText("当前稳定通道的版本 alpha0.9-1026 已经是最新。")
        clickText("知道了")
        waitGone("已是最新")
    }

    @Test
    fun atStartTheDailyCheckShowsTheDialogOnTheFirstStartOfADayOnly() {
        waitForText("发现新版本 alpha0.9-1101")
        clickText("知道了")
        waitGone("发现新版本 alpha0.9-1101")
        // The start-up check must mark today as done in UpdatePreferences. The test polls because
        // the write may come after the dialog closes.
        composeRule.waitUntil { runBlocking { !UpdatePreferences(context).shouldRunAutoCheck(LocalDate.now()) } }

        // A second start on the same day must not show the dialog again, even once home has loaded
        // and the UI is idle.
        composeRule.activityRule.scenario.recreate()
        waitForText("最近更新")
        composeRule.waitForIdle()
        assertEquals(0, composeRule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun atStartAForcedUpdateShowsADialogThatCannotBeDismissed() {
        waitForText("发现新版本 alpha0.9-1101")
        waitForText("当前版本已低于远端要求的最低版本，请立即更新应用。")
        // A forced dialog has no 知道了 button, and back leaves it shown.
        assertEquals(0, composeRule.onAllNodesWithText("知道了").fetchSemanticsNodes().size)
        Espresso.pressBack()
        composeRule.waitForIdle()
        waitForText("发现新版本 alpha0.9-1101")
        clickText("立即更新")
        // The dialog must stay after 立即更新 too, so the update cannot be skipped.
        assertEquals(apk("alpha0.9-1101", "armeabi-v7a"), openedLink())
        waitForText("发现新版本 alpha0.9-1101")
    }

    @Test
    fun downloadLinkIsTheSplitOfTheFirstDeviceAbiThatHasOneElseTheUniversalApk() {
        // Each item's URL is url: plus its ABI text, so the assertions show which item was picked.
        fun item(abi: String) = ReleaseDownloadItem(abi, "url:$abi", null, null, null)
        // The second split names two ABIs in one comma-separated string. The expected results show
        // that it matches either of them.
        val assets = ReleaseDownloadAssets(item("universal"), listOf(item("armeabi-v7a"), item("arm64-v8a, x86_64")))
        val info = ReleaseInfo(null, null, "v", null, null, null, null, null, null, null, assets)
        fun linkOn(vararg abis: String): String? {
            // This sets the device ABI list before each resolution, in the device's order of
            // preference.
            ShadowBuild.setSupportedAbis(arrayOf(*abis))
            return info.resolvePreferredDownloadUrl()
        }
        // arm64-v8a is the first device ABI and the second split names it, so that split wins even
        // though armeabi-v7a also has one.
        assertEquals("url:arm64-v8a, x86_64", linkOn("arm64-v8a", "armeabi-v7a"))
        // x86 has no split, so the next ABI, armeabi-v7a, picks its own split.
        assertEquals("url:armeabi-v7a", linkOn("x86", "armeabi-v7a"))
        assertEquals("url:arm64-v8a, x86_64", linkOn("x86_64"))
        // No split names x86, so the universal APK is chosen.
        assertEquals("url:universal", linkOn("x86"))
    }
}
