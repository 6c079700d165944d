package com.obnetor.xfanmanga

import android.net.ConnectivityManager
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OfflineTest : AppTest() {
    @Test
    fun detailLoadedOnlineShowsAgainOffline() {
        val manga = server.mangas.maxBy { it.updatedAt }
        clickText(manga.name)
        waitForText("作者：${manga.author ?: "未知"}")
        waitForText("第1话 (", substring = true)
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()

        server.stop()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The app starts again, with no page state kept: home feed and detail come from the HTTP cache.
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            clickText(manga.name)
            waitForText("作者：${manga.author ?: "未知"}")
            // Swiping the chapter bar up opens the chapter list.
            waitForText("第1话 (", substring = true).performTouchInput {
                swipe(center, center.copy(y = center.y - 600f), durationMillis = 100)
            }
            waitForText("第2话")
        }
    }
}
