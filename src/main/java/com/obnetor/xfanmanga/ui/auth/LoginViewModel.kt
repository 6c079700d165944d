package com.obnetor.xfanmanga.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.auth.AuthRepository
import com.obnetor.xfanmanga.data.network.MutableTokenProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Manages login attempts and login-page UI state.
 *
 * On success, the [com.obnetor.xfanmanga.data.network.MutableTokenProvider] is updated
 * with the returned JWT.
 */
class LoginViewModel(
    private val repo: AuthRepository,
    private val tokenProvider: MutableTokenProvider,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    /**
     * Attempts login with the provided credentials.
     *
     * Ignored while another login request is already in progress.
     */
    fun login(identifier: String, password: String, onSuccess: () -> Unit = {}) {
        // A second tap while a request is in flight returns here, so only one login coroutine runs
        // at a time.
        if (_state.value.isLoading) return
        // Clears any earlier error so a stale message is not shown during the new attempt.
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            try {
                val auth = repo.login(identifier, password)
                // The token is stored before the state update and onSuccess, so navigation after
                // success already sees the new JWT.
                tokenProvider.updateToken(auth.jwt)
                _state.value = _state.value.copy(isLoading = false, error = null)
                onSuccess()
            } catch (e: Throwable) {
                // Any failure ends loading; if the exception has no message, a fixed fallback text
                // is shown.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = e.message ?: "登录失败",
                )
            }
        }
    }
}
