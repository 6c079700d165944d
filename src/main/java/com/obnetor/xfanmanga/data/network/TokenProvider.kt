package com.obnetor.xfanmanga.data.network

import kotlinx.coroutines.flow.StateFlow

/**
 * tokenFlow lets callers observe changes, token reads once, and null means no token.
 */
interface TokenProvider {
    val tokenFlow: StateFlow<String?>

    val token: String?
}
