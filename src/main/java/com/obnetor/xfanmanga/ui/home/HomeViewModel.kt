/*
 * Fetches the home feed and exposes it as a StateFlow of HomeUiState, with a first load started on
 * construction. Each refresh fetches inside viewModelScope.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.home.HomeFeedRepository
import com.obnetor.xfanmanga.data.network.NetworkException
import com.obnetor.xfanmanga.data.network.NetworkResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val homeFeedRepository: HomeFeedRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState

    init {
        refresh()
    }

    fun refresh() {
        // Set before launching, so observers see Loading straight away, even if an earlier result
        // was showing.
        _uiState.value = HomeUiState.Loading
        viewModelScope.launch {
            try {
                val result = homeFeedRepository.fetchHomeFeed()
                when (result) {
                    is NetworkResult.Success -> {
                        val feed = result.data
                        // The three ranking lists keep only their first 10 items, so 25 becomes 10
                        // and 4 stays 4, while recommended and recent pass through whole.
                        _uiState.value =
                            HomeUiState.Success(
                                recommended = feed.recommended,
                                recent = feed.recent,
                                daily = feed.daily.take(10),
                                weekly = feed.weekly.take(10),
                                monthly = feed.monthly.take(10),
                            )
                    }
                    is NetworkResult.Error -> _uiState.value = HomeUiState.Error(result.exception)
                    is NetworkResult.Loading -> Unit
                }
            } catch (error: Exception) {
                // Any exception thrown during the fetch ends in an Error state, so the screen does
                // not stay on Loading.
                _uiState.value = HomeUiState.Error(NetworkException.UnknownError("加载失败", error))
            }
        }
    }
}
