/*
 * Loads the current user's profile into a StateFlow, lets the screen edit name and avatar locally,
 * and saves them through the repository. Every change replaces the whole state with a copy, and
 * refresh and submit each skip reentry through their own busy flag.
 */
package com.obnetor.xfanmanga.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.auth.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileSettingsViewModel(
    private val repo: AuthRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ProfileSettingsState())
    val state: StateFlow<ProfileSettingsState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // A call made while a load is running is ignored, so at most one getMe request is in
        // flight.
        if (_state.value.isLoading) return
        _state.value = _state.value.copy(isLoading = true, error = null, successMessage = null)
        viewModelScope.launch {
            try {
                val me = repo.getMe()
                _state.value = _state.value.copy(
                    isLoading = false,
                    displayName = me.displayName.orEmpty(),
                    avatar = me.avatar.orEmpty(),
                    error = null,
                )
            } catch (e: Throwable) {
                // On any failure, loading ends and the exception message is shown, or the fixed
                // fallback text when the message is null.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = e.message ?: "加载失败"
                )
            }
        }
    }

    /**
     * Edits change only local state and clear old messages; nothing reaches the server until
     * submit.
     */
    fun updateDisplayName(value: String) {
        _state.value = _state.value.copy(displayName = value, error = null, successMessage = null)
    }

    fun updateAvatar(value: String) {
        _state.value = _state.value.copy(avatar = value, error = null, successMessage = null)
    }

    fun submit(onSuccess: () -> Unit = {}) {
        // Ignored while a save is running, so a double tap sends one update.
        if (_state.value.isSaving) return
        _state.value = _state.value.copy(isSaving = true, error = null, successMessage = null)
        viewModelScope.launch {
            try {
                // Blank fields are sent as null so the server keeps the current value
                val displayName = _state.value.displayName.takeIf { it.isNotBlank() }
                val avatar = _state.value.avatar.takeIf { it.isNotBlank() }
                val me = repo.updateProfile(displayName, avatar)
                // The form is replaced with what updateProfile returns, not with what was sent.
                _state.value = _state.value.copy(
                    isSaving = false,
                    displayName = me.displayName.orEmpty(),
                    avatar = me.avatar.orEmpty(),
                    successMessage = "已保存"
                )
                // Runs only after a successful save, once the saved state has been published.
                onSuccess()
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = e.message ?: "保存失败"
                )
            }
        }
    }
}
