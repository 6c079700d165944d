package com.obnetor.xfanmanga.data.network.interceptor

import com.obnetor.xfanmanga.data.network.NetworkChecker
import java.net.ConnectException
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 离线缓存拦截器（Application interceptor）：[NetworkChecker] 报告离线时，请求只由 HTTP 缓存应答，
 * 不论缓存已存放多久。
 */
class OfflineCacheInterceptor(
    private val networkChecker: NetworkChecker
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (networkChecker.isOnline()) return chain.proceed(request)

        // FORCE_CACHE is only-if-cached plus an unlimited max-stale, replacing any Cache-Control
        // the caller set (e.g. no-cache of a forced refresh).
        val offlineRequest = request.newBuilder()
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()
        val response = chain.proceed(offlineRequest)
        // Nothing cached: OkHttp answers 504 without touching the network. Offline, that is a
        // connection failure rather than a server error.
        if (response.code == 504 && response.cacheResponse == null && response.networkResponse == null) {
            response.close()
            throw ConnectException("离线且无缓存：${request.url}")
        }
        return response
    }
}
