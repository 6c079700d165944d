/*
 * Receives the redirect that ends a browser-based OpenID Connect login and turns it into a backend
 * session token. onCreate first exits on a cancel flag, an access-denied error or a carried error
 * message. Otherwise it reads the AuthorizationResponse from the Intent and hands its code to an
 * AppAuth AuthorizationService for a token request. The token callback builds a Retrofit auth
 * service from NetworkModule and launches a coroutine that tries oidcCallback and, only if that
 * throws, exchangeOidc; the first one that succeeds stores its jwt through DataStoreTokenProvider.
 * The companion factories build the Intent variants that onCreate tells apart by their extras.
 */
package com.obnetor.xfanmanga.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import com.obnetor.xfanmanga.data.network.NetworkModule
import com.obnetor.xfanmanga.data.network.TokenProvider
import com.obnetor.xfanmanga.data.network.dto.OidcExchangeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * AuthResultActivity 用于接收来自 Authing 的 OIDC 登录结果回调。
 *
 * 主要职责：
 * 1. 处理 AppAuth 返回的授权响应（authorization_code → token）
 * 2. 成功后直接调用后端，尝试两种交换方式：
 *    - oidcCallback(id_token, access_token)（返回 { jwt: ... }）
 *    - exchangeOidc（{ provider, access_token, id_token } → { jwt: ... }）
 * 3. 将后端返回的 jwt 持久化存储到 TokenProvider（DataStore）中，便于后续请求携带 Bearer
 * 4. 给出 Toast 提示，并关闭当前界面以返回调用页
 *
 * 注意：
 * - 本 Activity 直接构造 DataStoreTokenProvider 来保存 jwt。
 * - OkHttpClient / Retrofit 构造在此处完成，使用 NetworkModule 的工厂方法。
 */
class AuthResultActivity : Activity() {

    // 常量：用于在 Intent 中传递取消标志或错误信息
    companion object {
        /**
         * The cancel check runs before the error-message check, so an Intent that carries both
         * extras is treated as a cancellation.
         */
        private const val EXTRA_CANCELED = "canceled"
        private const val EXTRA_ERROR_MESSAGE = "error_message"

        /**
         * 构造成功/默认结果 Intent。
         */
        fun newResultIntent(context: Context): Intent = Intent(context, AuthResultActivity::class.java)

        /**
         * 构造用户取消登录的返回 Intent。
         */
        fun newCanceledIntent(context: Context): Intent =
            Intent(context, AuthResultActivity::class.java).putExtra(EXTRA_CANCELED, true)

        /**
         * 构造错误场景的 Intent，携带错误信息用于在界面展示。
         */
        fun newError(context: Context, message: String): Intent =
            Intent(context, AuthResultActivity::class.java).apply { putExtra(EXTRA_ERROR_MESSAGE, message) }
    }

    /**
     * Log tag shared by every log line in onCreate.
     */
    val TAG = "OIDC"

    /**
     * Every path calls finish(). The success path calls it right after starting the token request,
     * so the activity closes while the request and the backend calls carry on with
     * applicationContext.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 若 Intent 明确标记为用户取消（或用户在登录页拒绝授权），则直接提示并结束
        if (intent?.getBooleanExtra(EXTRA_CANCELED, false) == true ||
            AuthorizationException.fromIntent(intent) == AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED
        ) {
            // A denial on the login page reaches this branch through equality with AppAuth's
            // predefined ACCESS_DENIED exception, not through the generic failure branch below.
            Toast.makeText(this, "登录已取消", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 若 Intent 携带错误信息，展示并结束
        intent?.getStringExtra(EXTRA_ERROR_MESSAGE)?.let { err ->
            Log.e(TAG, "OIDC flow error (pre-auth): $err")
            // The message is shown as given, and no authorization response is parsed.
            Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // 解析授权结果（从 Intent 中提取）
        // The launching Intent must be non-null here. fromIntent yields null when the Intent
        // carries no authorization response, which is handled just below.
        val resp = AuthorizationResponse.fromIntent(intent!!)
        // Read even when resp is present, but used only to build the failure message below.
        val authEx = AuthorizationException.fromIntent(intent)

        // 若授权本身失败，直接提示错误并结束
        if (resp == null) {
            // Fallback order: the server's error description, then the exception's localized
            // message, then fixed text. For example, an exception with no description but with a
            // message shows that message.
            val errMsg = authEx?.errorDescription ?: authEx?.localizedMessage ?: "登录失败"
            if (authEx != null) {
                Log.e(
                    TAG,
                    "OIDC auth error: type=${authEx.type} code=${authEx.code} error=${authEx.error} desc=${authEx.errorDescription} uri=${authEx.errorUri}"
                )
                // 尽量输出 AppAuth 提供的 JSON 序列化错误内容
                try {
                    // The try lets nothing thrown while serializing skip the toast and finish that
                    // follow.
                    Log.e(TAG, "OIDC auth error JSON=${authEx.toJsonString()}")
                } catch (_: Throwable) {
                    // 序列化失败时忽略
                }
            } else {
                Log.e(TAG, "OIDC auth error: $errMsg")
            }
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // 授权成功，执行交换 Token 的逻辑（authorization_code → access_token/id_token）
        val context = this.applicationContext
        // Built on applicationContext because its callback runs after this activity has already
        // been finished.
        val service = AuthorizationService(context)
        // The exchange request carries the authorization code from the response. If the original
        // request used PKCE, it also carries that request's code verifier.
        val tokenRequest: TokenRequest = resp.createTokenExchangeRequest()

        service.performTokenRequest(tokenRequest) { tokenResp, tExc ->
            // One request a service: release its browser connection once the answer is in.
            service.dispose()
            // token 交换失败，解析并展示错误信息
            if (tokenResp == null) {
                val msg = tExc?.errorDescription ?: tExc?.localizedMessage ?: "换取令牌失败"
                if (tExc != null) {
                    Log.e(
                        TAG,
                        "OIDC token error: type=${tExc.type} code=${tExc.code} error=${tExc.error} desc=${tExc.errorDescription} uri=${tExc.errorUri}"
                    )
                    try {
                        Log.e(TAG, "OIDC token error JSON=${tExc.toJsonString()}")
                    } catch (_: Throwable) {}
                } else {
                    Log.e(TAG, "OIDC token error: $msg")
                }
                // Uses the application context because the activity is gone by now. The return
                // skips every backend call.
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                return@performTokenRequest
            }

            // token 交换成功，记录长度或存在性，避免直接输出敏感内容
            val accessToken = tokenResp.accessToken
            val idToken = tokenResp.idToken
            val refreshToken = tokenResp.refreshToken
            Log.i(
                TAG,
                "OIDC token success: accessTokenLen=${accessToken?.length ?: 0}, idToken=${if (idToken != null) "present" else "none"}, refreshToken=${if (refreshToken != null) "present" else "none"}"
            )

            // 使用 NetworkModule 构造后端认证服务及鉴权相关依赖
            try {
                // Gives a null token and a flow that nothing here updates. It only fills
                // provideOkHttpClient's parameter.
                val tokenProvider = object : TokenProvider {
                    // 这里仅初始化用于构造 Retrofit 的 OkHttpClient；
                    // 真正的 jwt 持久化写入到 DataStoreTokenProvider 中
                    override val tokenFlow: MutableStateFlow<String?> = MutableStateFlow(null)

                    override val token: String?
                        get() = null
                }

                // A new client and service are built for each login, with logging on.
                val okHttp: OkHttpClient = NetworkModule.provideOkHttpClient(context, tokenProvider, enableLogging = true)
                val retrofit: Retrofit = NetworkModule.provideRetrofit(okHttp)
                val authService = NetworkModule.createAuthService(retrofit)

                // 发起真正的后端交换逻辑；主线程协程中执行网络交互并持久化结果
                GlobalScope.launch(Dispatchers.Main) {
                    // ok gates the fallback: exchangeOidc runs only when the first attempt threw.
                    var ok = false
                    try {
                        // 首选方式 1：oidcCallback
                        val callbackResponse = authService.oidcCallback(idToken, accessToken)
                        // The network call and the save share one try, so a failure saving the jwt
                        // also counts as a failed callback and triggers the fallback.
                        DataStoreTokenProvider(context).updateToken(callbackResponse.jwt)
                        Log.i(TAG, "OIDC callback success: got backend JWT")
                        ok = true
                    } catch (e: Throwable) {
                        Log.e(TAG, "OIDC callback failed: ${e.message}")
                    }

                    if (!ok) {
                        try {
                            // 回退方式 2：exchangeOidc
                            val req = OidcExchangeRequest(
                                provider = "authing",
                                accessToken = accessToken,
                                idToken = idToken
                            )
                            // Sends the same two tokens in a request body; either may be null, as
                            // the success log above allows.
                            val exchangeResponse = authService.exchangeOidc(req)
                            DataStoreTokenProvider(context).updateToken(exchangeResponse.jwt)
                            Log.i(TAG, "OIDC exchange success: got backend JWT")
                            ok = true
                        } catch (e2: Throwable) {
                            Log.e(TAG, "OIDC exchange failed: ${e2.message}")
                        }
                    }

                    // 统一给出交换结果的提示
                    if (ok) {
                        // The toast reports only whether a jwt was stored. When both attempts
                        // threw, the causes appear only in the log.
                        Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "登录失败：后端交换未成功", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Throwable) {
                // 构造网络层失败时静默忽略
            }
        }

        // 结束当前界面，返回调用方入口
        finish()
    }
}
