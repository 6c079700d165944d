package com.obnetor.xfanmanga

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import com.obnetor.xfanmanga.data.network.KEY_JWT
import com.obnetor.xfanmanga.data.network.authDataStore
import com.obnetor.xfanmanga.ui.auth.AuthResultActivity
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.OidcStandIn

/**
 * Social login through AppAuth against the OIDC stand-in. The test plays the device's browser:
 * it opens the authorize URL AppAuth hands over and delivers the provider's redirect back.
 */
class SocialLoginTest : AppTest() {
    private val shell get() = shadowOf(composeRule.activity)

    @Before
    fun installBrowser() {
        // Sets the process-wide default socket factory, so HttpsURLConnection requests that keep
        // the default trust OidcStandIn's self-signed certificate. This includes the test's own
        // page load below.
        HttpsURLConnection.setDefaultSSLSocketFactory(OidcStandIn.clientSslContext.socketFactory)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Registers a package whose activity handles browsable http and https VIEW intents.
        // AppAuth needs such an app to open the authorize URL in, and this package, with a
        // placeholder signature, is the one it finds.
        shadowOf(context.packageManager).run {
            installPackage(PackageInfo().apply {
                packageName = browser.packageName
                applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature("b0"))
            })
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }

    /** Taps the social-login button and returns AppAuth's activity with the browser opened on the authorize URL. */
    private fun startSocialLogin(): Pair<ActivityController<AuthorizationManagementActivity>, Uri> {
        clickText("第三方账号登录")
        // The start may come after network work, so the test polls. nextStartedActivity below then
        // takes the intent peeked here.
        composeRule.waitUntil(10_000) { shell.peekNextStartedActivity() != null }
        val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, shell.nextStartedActivity)
        flow.setup()
        // setup runs the activity up to resume, where AppAuth starts the browser with the
        // authorize URL.
        val browse = shadowOf(flow.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        return flow to browse.data!!
    }

    /** The browser loads the page; the provider answers with a redirect to the app, which AppAuth receives. */
    private fun browseAndRedirect(flow: ActivityController<AuthorizationManagementActivity>, authorize: Uri) {
        val page = URL(authorize.toString()).openConnection() as HttpsURLConnection
        // Redirects are not followed, because the Location points at the app's custom-scheme
        // redirect URI and the test delivers that itself.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val redirect = Uri.parse(page.getHeaderField("Location"))
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).create()
        // This mirrors a return from the browser. The management activity is paused, receives the
        // receiver's forwarded intent, and on resume passes the response on.
        flow.pause().newIntent(shadowOf(receiver.get()).nextStartedActivity).resume()
        finishInResultActivity(flow)
    }

    /** AppAuth hands its result to AuthResultActivity. */
    private fun finishInResultActivity(flow: ActivityController<AuthorizationManagementActivity>) {
        val result = shadowOf(flow.get()).nextStartedActivity
        assertEquals(AuthResultActivity::class.java.name, result.component?.className)
        // Only create is run on the result activity before the test checks the app's state.
        Robolectric.buildActivity(AuthResultActivity::class.java, result).create()
    }

    private fun openLogin() {
        clickText("我的")
        clickText("登录")
    }

    @Test
    fun completedAuthorizationLogsInTheProvidersUser() {
        openLogin()
        val (flow, authorize) = startSocialLogin()
        browseAndRedirect(flow, authorize)
        // 云游客 is the name of the provider's seeded account, so seeing it shows that the app's user
        // came from the provider.
        waitForText("云游客")
        composeRule.onAllNodesWithText("退出登录")[0].assertExists()
    }

    @Test
    fun cancelledAuthorizationStaysLoggedOut() {
        // The user refuses at the provider.
        server.oidc.denyNext = true
        openLogin()
        val (flow, authorize) = startSocialLogin()
        browseAndRedirect(flow, authorize)
        composeRule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "登录已取消" }
        // The user backs out of the browser.
        ShadowToast.reset()
        // Resetting clears the first toast, so the wait below can only pass on a new one. The
        // second attempt resumes AppAuth's activity without any response, which AppAuth reports as
        // a cancellation.
        val (again, _) = startSocialLogin()
        again.pause().resume()
        finishInResultActivity(again)
        composeRule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "登录已取消" }
        waitForText("第三方账号登录")
        // After both cancellations no JWT may be stored in the auth DataStore.
        assertNull(runBlocking { context.authDataStore.data.first()[KEY_JWT] })
    }
}
