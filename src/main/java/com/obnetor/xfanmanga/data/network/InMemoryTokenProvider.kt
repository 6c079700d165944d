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
     * Unlike the DataStore version, this stores blank strings as given and updates both fields at
     * once.
     */
    override fun updateToken(newToken: String?) {
        token = newToken
        _tokenFlow.value = newToken
    }
}
