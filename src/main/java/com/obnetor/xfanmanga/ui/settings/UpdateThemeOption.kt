/*
 * Suspending helper that hands the chosen ThemeOption to ThemePreferences.setTheme, so it must be
 * called from a coroutine.
 */
package com.obnetor.xfanmanga.ui.settings

import com.obnetor.xfanmanga.data.settings.ThemeOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences

/** Saves the selected theme option. */
internal suspend fun updateThemeOption(preferences: ThemePreferences, option: ThemeOption) {
    preferences.setTheme(option)
}
