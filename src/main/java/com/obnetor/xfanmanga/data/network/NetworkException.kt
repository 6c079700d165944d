/*
 * Models network failures as a closed set of kinds, each carrying a default message and an
 * optional cause passed up to Exception, so callers can match every case exhaustively with when.
 */
package com.obnetor.xfanmanga.data.network

/**
 * Subclasses override message and cause and forward them to this constructor, so both the Kotlin
 * properties and Exception's getters return the subtype's values.
 */
sealed class NetworkException(
    override val message: String?,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    data class ConnectionError(
        override val message: String = "网络连接失败，请检查网络设置",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)

    data class TimeoutError(
        override val message: String = "网络请求超时，请稍后重试",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)

    /**
     * The default message is built from code, so ServerError(503) carries "(503)" in its text.
     */
    data class ServerError(
        val code: Int,
        override val message: String = "服务器异常 ($code)，请稍后重试",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)

    data class ClientError(
        val code: Int,
        override val message: String = "请求异常 ($code)",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)

    data class ParseError(
        override val message: String = "数据解析失败",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)

    data class UnknownError(
        override val message: String = "未知错误，请稍后重试",
        override val cause: Throwable? = null
    ) : NetworkException(message, cause)
}
