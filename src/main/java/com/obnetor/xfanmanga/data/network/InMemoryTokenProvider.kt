package com.obnetor.xfanmanga.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InMemoryTokenProvider(
    initialToken: String? = null,
) : MutableTokenProvider {
    @Volatile
    override var token: String? = initialToken
        private set

    private val _tokenFlow = MutableStateFlow(initialToken)
    override val tokenFlow: StateFlow<String?> = _tokenFlow

    /**
     * Like the DataStore version, a blank string clears the token; unlike it, both fields update at
     * once.
     */
    override fun updateToken(newToken: String?) {
        token = newToken?.takeIf { it.isNotBlank() }
        _tokenFlow.value = token
    }
}
