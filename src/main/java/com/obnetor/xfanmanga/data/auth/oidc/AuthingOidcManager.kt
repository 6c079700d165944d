package com.obnetor.xfanmanga.data.auth.oidc

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.obnetor.xfanmanga.ui.auth.AuthResultActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/**
 * 社交登录（Authing OIDC）：用 AppAuth 发起授权码流程（PKCE）。
 *
 * 授权完成后 AppAuth 把结果交给 [AuthResultActivity.newResultIntent]，用户取消时交给
 * [AuthResultActivity.newCanceledIntent]；授权开始前的失败（如发现文档获取失败）以
 * [AuthResultActivity.newError] 展示。令牌交换与后端登录由 AuthResultActivity 完成。
 *
 * Issuer, client id and redirect URI are settings: the system properties [ISSUER_PROPERTY],
 * [CLIENT_ID_PROPERTY] and [REDIRECT_URI_PROPERTY], falling back to the app's own defaults. The
 * redirect URI's scheme must match the one AppAuth's RedirectUriReceiverActivity declares in the
 * manifest.
 */
class AuthingOidcManager(context: Context) {
    private val appContext = context.applicationContext

    val issuer: String get() = setting(ISSUER_PROPERTY, DEFAULT_ISSUER)
    val clientId: String get() = setting(CLIENT_ID_PROPERTY, DEFAULT_CLIENT_ID)
    val redirectUri: String get() = setting(REDIRECT_URI_PROPERTY, DEFAULT_REDIRECT_URI)

    /**
     * 获取发现文档后发起授权请求；由浏览器完成登录，结果回到 AuthResultActivity。
     */
    fun startAuthorization(activity: Activity) {
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(issuer)) { config, ex ->
            if (config == null) {
                Log.e(TAG, "OIDC discovery failed: ${ex?.errorDescription ?: ex?.message}", ex)
                showError(activity, "获取登录配置失败：${ex?.errorDescription ?: ex?.message ?: "未知错误"}")
                return@fetchFromIssuer
            }
            // Code flow; AppAuth adds a PKCE verifier (S256), state and nonce by default.
            val request = AuthorizationRequest.Builder(
                config,
                clientId,
                ResponseTypeValues.CODE,
                Uri.parse(redirectUri)
            )
                .setScope(SCOPE)
                .build()

            val service = AuthorizationService(activity)
            try {
                service.performAuthorizationRequest(
                    request,
                    pendingIntent(activity, REQUEST_COMPLETED, AuthResultActivity.newResultIntent(activity)),
                    pendingIntent(activity, REQUEST_CANCELED, AuthResultActivity.newCanceledIntent(activity))
                )
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "OIDC: no browser to perform the authorization", e)
                showError(activity, "未找到可用的浏览器，无法登录")
            } finally {
                // The request intent is already started; the service only held the custom tab
                // binding.
                service.dispose()
            }
        }
    }

    /**
     * The two intents differ only in extras, which PendingIntent identity ignores, so each gets
     * its own request code. AppAuth fills the response into the completion intent, so it must be
     * mutable.
     */
    private fun pendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or mutable
        )
    }

    private fun showError(activity: Activity, message: String) {
        if (activity.isFinishing || activity.isDestroyed) {
            appContext.startActivity(
                AuthResultActivity.newError(appContext, message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else {
            activity.startActivity(AuthResultActivity.newError(activity, message))
        }
    }

    companion object {
        private const val TAG = "OIDC"
        private const val SCOPE = "openid profile email"
        private const val REQUEST_COMPLETED = 0
        private const val REQUEST_CANCELED = 1

        const val ISSUER_PROPERTY = "xfanmanga.oidc.issuer"
        const val CLIENT_ID_PROPERTY = "xfanmanga.oidc.clientId"
        const val REDIRECT_URI_PROPERTY = "xfanmanga.oidc.redirectUri"

        const val DEFAULT_ISSUER = "https://auth.xfanmanga.example/oidc"
        const val DEFAULT_CLIENT_ID = "xfanmanga-android"
        const val DEFAULT_REDIRECT_URI = "com.obnetor.xfanmanga:/oauth2redirect"

        private fun setting(property: String, default: String): String =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: default
    }
}
