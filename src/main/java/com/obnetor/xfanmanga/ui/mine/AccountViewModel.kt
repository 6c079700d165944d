package com.obnetor.xfanmanga.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.auth.AuthRepository
import com.obnetor.xfanmanga.data.network.MutableTokenProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the 我的 page: follows the token, and loads the user's profile while logged in.
 */
class AccountViewModel(
    private val repo: AuthRepository,
    private val tokenProvider: MutableTokenProvider,
) : ViewModel() {

    private val _state = MutableStateFlow(AccountState(isLoggedIn = !tokenProvider.token.isNullOrBlank()))
    val state: StateFlow<AccountState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init {
        // A login or logout anywhere (password, social login, settings) updates this page.
        viewModelScope.launch {
            tokenProvider.tokenFlow.collect { refreshUserInfo() }
        }
    }

    /**
     * Reloads the profile when a token exists; otherwise shows the logged-out page.
     * A newer call cancels a load still in flight.
     */
    fun refreshUserInfo() {
        loadJob?.cancel()
        if (tokenProvider.tokenFlow.value.isNullOrBlank()) {
            _state.value = AccountState(isLoggedIn = false)
            return
        }
        _state.value = _state.value.copy(isLoggedIn = true, isLoading = true, error = null)
        loadJob = viewModelScope.launch {
            try {
                val me = repo.getMe()
                _state.value = AccountState(
                    isLoggedIn = true,
                    displayName = me.displayName,
                    username = me.username,
                    avatar = me.avatar,
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The user stays logged in; the page keeps what it had and shows the error.
                _state.value = _state.value.copy(isLoading = false, error = e.message ?: "加载失败")
            }
        }
    }
}
