package com.obnetor.xfanmanga.data.network.interceptor

import com.obnetor.xfanmanga.data.network.TokenProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 鉴权拦截器：已保存非空 token 时添加 `Authorization: Bearer <token>`，否则原样放行。
 */
class AuthInterceptor(
    private val tokenProvider: TokenProvider
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider.token
        if (token.isNullOrBlank()) return chain.proceed(chain.request())
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(request)
    }
}
