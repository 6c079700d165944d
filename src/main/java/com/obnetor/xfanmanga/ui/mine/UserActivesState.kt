/*
 * Holds the user-actives list along with login, loading and error status.
 */
package com.obnetor.xfanmanga.ui.mine

data class UserActivesState(
    val isLoggedIn: Boolean = false,
    val isLoading: Boolean = false,
    val items: List<ActiveItem> = emptyList(),
    val error: String? = null
)
