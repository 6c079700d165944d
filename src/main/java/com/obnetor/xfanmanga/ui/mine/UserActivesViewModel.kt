/*
 * Shows the signed-in user's actives for one category to the UI as a read-only StateFlow. A
 * coroutine started in init watches the token: a non-blank token marks the state logged in and
 * calls refresh, while a null or blank one resets the whole state. refresh loads from the
 * repository, maps each record to an ActiveItem, and updates isLoading and the error message.
 */
package com.obnetor.xfanmanga.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.TokenProvider
import com.obnetor.xfanmanga.data.useractive.UserActiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class UserActivesViewModel(
    private val repo: UserActiveRepository,
    private val tokenProvider: TokenProvider,
    private val category: String,
) : ViewModel() {

    private val _state = MutableStateFlow(UserActivesState())
    val state: StateFlow<UserActivesState> = _state

    init {
        // 监听 token 变化，自动刷新
        viewModelScope.launch {
            // refresh starts its own job in viewModelScope, so when a new token makes
            // collectLatest cancel this block, a fetch that has already started keeps running.
            tokenProvider.tokenFlow.collectLatest { token ->
                val logged = !token.isNullOrBlank()
                // This is set before refresh is called, because refresh returns early unless
                // isLoggedIn is already true.
                _state.value = _state.value.copy(isLoggedIn = logged)
                if (logged) refresh() else {
                    // 未登录就清空展示态
                    _state.value = UserActivesState(isLoggedIn = false)
                }
            }
        }
    }

    fun refresh() {
        if (!_state.value.isLoggedIn) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)

            when (val r = repo.getMyActivesList(category)) {
                is NetworkResult.Success -> {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        items = r.data.map { ActiveItem(it.documentId, it.name, it.cover) },
                        error = null
                    )
                }
                is NetworkResult.Error -> {
                    // The items are kept, so the last loaded list stays visible next to the error
                    // message.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = r.exception.message
                    )
                }
                is NetworkResult.Loading -> {
                    _state.value = _state.value.copy(isLoading = true)
                }
            }
        }
    }
}
