package com.obnetor.xfanmanga.data.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 在线缓存拦截器（Network interceptor）：请求的 Cache-Control 要求 max-age（如详情预加载的
 * max-age=300）时，网络响应在这段时间内可直接由缓存应答。其他 GET 响应也存入缓存但立即过期
 * （max-age=0）：在线时总是重新请求，离线时由 [OfflineCacheInterceptor] 取用。
 *
 * no-cache or must-revalidate from the server would keep OkHttp from ever serving a stale copy,
 * even offline, so they are replaced; only no-store, and a positive max-age of the server's own,
 * are kept.
 */
class OnlineCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (request.method != "GET" || !response.isSuccessful) return response

        val requested = request.cacheControl.maxAgeSeconds
        val served = response.cacheControl
        val cacheControl = when {
            requested > 0 -> "public, max-age=$requested"
            served.noStore -> return response
            served.maxAgeSeconds > 0 && !served.noCache && !served.mustRevalidate -> return response
            else -> "max-age=0"
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", cacheControl)
            .build()
    }
}
