package com.obnetor.xfanmanga

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfanmanga.data.auth.oidc.AuthingOidcManager
import com.obnetor.xfanmanga.data.network.KEY_JWT
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.authDataStore
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import com.obnetor.xfanmanga.data.settings.ThemeSettings
import com.obnetor.xfanmanga.data.update.UpdateChannel
import com.obnetor.xfanmanga.data.update.UpdatePreferences
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ReplacementServer

/**
 * Runs MainActivity as the app runs it, against a fresh replacement server on 127.0.0.1: the
 * server starts and the app's settings are reset before the activity is launched.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = ReplacementServer()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val composeRule = createAndroidComposeRule<MainActivity>()

    /** The user whose token is stored before the start; null starts logged out. */
    open val user: String? = null

    /** Whether today's automatic update check has already run before the start. */
    open val autoCheckDone = true

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server.start()
            System.setProperty(NetworkModule.BASE_URL_PROPERTY, server.baseUrl)
            System.setProperty(AuthingOidcManager.ISSUER_PROPERTY, server.oidc.issuer)
            runBlocking {
                context.authDataStore.edit { prefs ->
                    prefs.remove(KEY_JWT)
                    user?.let { prefs[KEY_JWT] = server.issueToken(it) }
                }
                ThemePreferences(context).run {
                    setTheme(ThemeSettings.Default.option)
                    setDynamicColor(ThemeSettings.Default.dynamicColor)
                    setAccent(ThemeSettings.Default.accent)
                }
                UpdatePreferences(context).run {
                    setChannel(UpdateChannel.Stable)
                    markAutoCheckCompleted(LocalDate.now().minusDays(if (autoCheckDone) 0 else 1))
                }
            }
        }

        override fun after() = server.stop()
    }).around(composeRule)

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        composeRule.waitUntil(timeoutMillis) {
            composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        return composeRule.onAllNodesWithText(text, substring).onFirst()
    }

    fun waitGone(text: String, timeoutMillis: Long = 10_000) = composeRule.waitUntil(timeoutMillis) {
        composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** The system back, as the user presses it. */
    fun pressBack() {
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
    }

    fun clickText(text: String, substring: Boolean = false) {
        waitForText(text, substring).performClick()
        composeRule.waitForIdle()
    }

    /** Scrolls the screen's vertical list until a node with [text] is shown. */
    fun scrollTo(text: String): SemanticsNodeInteraction {
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text))
        return waitForText(text)
    }

    /** Those of [texts] that are on screen, in reading order: top to bottom, then left to right. */
    fun shownInOrder(texts: List<String>): List<String> = texts.flatMap { text ->
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().map { text to it.positionInRoot }
    }.sortedWith(compareBy({ it.second.y }, { it.second.x })).map { it.first }
}
