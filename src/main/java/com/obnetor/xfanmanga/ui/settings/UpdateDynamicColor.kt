/*
 * Suspending helper that passes the dynamic colour flag straight to ThemePreferences, so callers
 * need a coroutine.
 */
package com.obnetor.xfanmanga.ui.settings

import com.obnetor.xfanmanga.data.settings.ThemePreferences

/** Saves the Material You preference. */
internal suspend fun updateDynamicColor(preferences: ThemePreferences, enabled: Boolean) {
    preferences.setDynamicColor(enabled)
}
