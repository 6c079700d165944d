package com.obnetor.xfanmanga.data.network.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 重试拦截器：读取类请求（GET/HEAD）的一次失败尝试（IO 异常或 5xx）最多再试 [maxRetries] 次，
 * 每次之间稍作等待。写入类请求不重试，以免点赞等切换被执行两次。
 */
class RetryInterceptor(
    private val maxRetries: Int = DEFAULT_MAX_RETRIES,
    private val delayMillis: Long = DEFAULT_DELAY_MILLIS,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests answered only from the cache (offline) have nothing to retry.
        val retryable = (request.method == "GET" || request.method == "HEAD") &&
            !request.cacheControl.onlyIfCached
        if (!retryable) return chain.proceed(request)

        var attempt = 0
        while (true) {
            val lastAttempt = attempt >= maxRetries || chain.call().isCanceled()
            try {
                val response = chain.proceed(request)
                if (response.code < 500 || lastAttempt) return response
                response.close()
            } catch (e: IOException) {
                if (lastAttempt) throw e
            }
            attempt++
            try {
                Thread.sleep(delayMillis * attempt)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw IOException("retry interrupted", e)
            }
        }
    }

    private companion object {
        const val DEFAULT_MAX_RETRIES = 2
        const val DEFAULT_DELAY_MILLIS = 200L
    }
}
