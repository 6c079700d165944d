package com.obnetor.xfanmanga.ui.auth

/**
 * Login-page state: a request in flight, and the message of the last failed attempt (null if none).
 */
data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
)
