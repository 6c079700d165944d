package com.obnetor.xfanmanga.data.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * Runs [block] and wraps its value in [NetworkResult.Success]; any exception becomes
 * [NetworkResult.Error] with the [NetworkException] that fits it. Never returns Loading.
 * Cancellation is rethrown so coroutine cancellation keeps working.
 */
suspend fun <T> safeNetworkCall(block: suspend () -> T): NetworkResult<T> =
    try {
        NetworkResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        NetworkResult.Error(e.toNetworkException())
    }

/**
 * 异常 → NetworkException：无连接、超时、HTTP 5xx/4xx、解析失败，其余为未知错误。
 */
internal fun Throwable.toNetworkException(): NetworkException = when (this) {
    is NetworkException -> this
    is UnknownHostException, is ConnectException, is NoRouteToHostException ->
        NetworkException.ConnectionError(cause = this)
    is SocketTimeoutException -> NetworkException.TimeoutError(cause = this)
    is HttpException -> when (code()) {
        in 500..599 -> NetworkException.ServerError(code(), cause = this)
        in 400..499 -> NetworkException.ClientError(code(), cause = this)
        else -> NetworkException.UnknownError(cause = this)
    }
    is SerializationException -> NetworkException.ParseError(cause = this)
    // Other transport failures (reset connection, broken TLS, stream ended early) are connection
    // problems too.
    is IOException -> NetworkException.ConnectionError(cause = this)
    else -> NetworkException.UnknownError(cause = this)
}
