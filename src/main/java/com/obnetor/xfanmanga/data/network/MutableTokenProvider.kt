package com.obnetor.xfanmanga.data.network

/**
 * 可变凭证提供者，支持更新 token。
 */
interface MutableTokenProvider : TokenProvider {
    /**
     * Replaces the token that the TokenProvider side hands out from then on; null or blank clears it.
     */
    fun updateToken(newToken: String?)
}
