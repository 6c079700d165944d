/*
 * Keeps the JWT in the auth DataStore and mirrors it in a volatile field and a StateFlow.
 * Construction reads the stored value synchronously, then a collector on the IO scope copies each
 * later change into both mirrors.
 */
package com.obnetor.xfanmanga.data.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Persists the JWT in DataStore so that it survives process death.
 */
class DataStoreTokenProvider(
    private val appContext: Context,
) : MutableTokenProvider {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _tokenFlow = MutableStateFlow<String?>(null)
    override val tokenFlow: StateFlow<String?> = _tokenFlow

    @Volatile
    override var token: String? = null
        private set

    init {
        // Blocks the constructing thread until the first read finishes, so token is already set
        // before any caller can read it.
        token = runBlocking(Dispatchers.IO) {
            appContext.authDataStore.data.map { it[KEY_JWT] }.first()
        }
        _tokenFlow.value = token

        scope.launch {
            appContext.authDataStore.data
                .map { it[KEY_JWT] }
                .collect { value ->
                    token = value
                    _tokenFlow.value = value
                }
        }
    }

    /**
     * Returns before the edit runs; token and tokenFlow change only once the collector started in
     * init sees the new value. A null or blank token removes the key.
     */
    override fun updateToken(newToken: String?) {
        scope.launch {
            appContext.authDataStore.edit { prefs ->
                if (newToken.isNullOrBlank()) {
                    prefs.remove(KEY_JWT)
                } else {
                    prefs[KEY_JWT] = newToken
                }
            }
        }
    }
}
