package com.obnetor.xfanmanga.ui.mine

/**
 * State of the 我的 page. displayName/avatar/username come from `profile/me`; they are null while
 * logged out or before the first load.
 */
data class AccountState(
    val isLoggedIn: Boolean = false,
    val isLoading: Boolean = false,
    val displayName: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val error: String? = null,
)
