package com.obnetor.xfanmanga.data.network

import kotlinx.coroutines.flow.StateFlow

/**
 * tokenFlow lets callers observe changes, getToken reads once, and null means no token.
 */
interface TokenProvider {
    val tokenFlow: StateFlow<String?>

    fun getToken(): String?
}
