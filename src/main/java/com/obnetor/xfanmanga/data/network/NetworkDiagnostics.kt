/*
 * Sends an HTTP HEAD request to the API root on the IO dispatcher and returns the status code.
 */
package com.obnetor.xfanmanga.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 网络诊断工具。
 */
object NetworkDiagnostics {
    /** 在 IO 线程执行 HEAD 探测，返回 HTTP 状态码 */
    suspend fun headPing(client: OkHttpClient): Result<Int> = withContext(Dispatchers.IO) {
        // Exceptions thrown while building or executing the call become a failed Result. Non-2xx
        // responses still succeed with their code.
        runCatching {
            // use closes the response once its code has been read.
            client.newCall(
                Request.Builder()
                    .url("https://api.reader-service.example/api/")
                    .head()
                    .build()
            ).execute().use { response ->
                response.code
            }
        }
    }
}
