/*
 * Immutable profile settings screen state; the defaults describe an empty, idle form with no
 * message.
 */
package com.obnetor.xfanmanga.ui.settings

data class ProfileSettingsState(
    val displayName: String = "",
    val avatar: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
)
