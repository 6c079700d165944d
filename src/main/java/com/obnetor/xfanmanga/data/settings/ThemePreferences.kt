/*
 * Stores the theme choice, the dynamic color flag and the accent palette in a Preferences
 * DataStore, and exposes them as a Flow of ThemeSettings. Each setter writes one key, and
 * settingsFlow emits again after every edit.
 */
package com.obnetor.xfanmanga.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val SETTINGS_DATA_STORE = "settings_prefs"
/**
 * The delegate keeps one DataStore per process for this file name, so every ThemePreferences
 * instance shares it.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = SETTINGS_DATA_STORE)

private val KEY_THEME = stringPreferencesKey("theme_option")
private val KEY_DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color_enabled")
private val KEY_ACCENT = stringPreferencesKey("accent_palette")

class ThemePreferences(private val appContext: Context) {
    // A missing dynamic color key reads as true. The theme and accent strings may be null and are
    // passed to fromPref to decode.
    val settingsFlow: Flow<ThemeSettings> = appContext.settingsDataStore.data.map { preferences ->
        ThemeSettings(
            option = ThemeOption.fromPref(preferences[KEY_THEME]),
            dynamicColor = preferences[KEY_DYNAMIC_COLOR] ?: true,
            accent = AccentColorOption.fromPref(preferences[KEY_ACCENT])
        )
    }

    // This emits on every settings change, including accent-only edits.
    val themeFlow: Flow<ThemeOption> = settingsFlow.map { it.option }

    suspend fun setTheme(option: ThemeOption) {
        // Writes prefValue, the string that fromPref reads back in settingsFlow.
        appContext.settingsDataStore.edit { it[KEY_THEME] = option.prefValue }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        appContext.settingsDataStore.edit { it[KEY_DYNAMIC_COLOR] = enabled }
    }

    suspend fun setAccent(accent: AccentColorOption) {
        appContext.settingsDataStore.edit { it[KEY_ACCENT] = accent.prefValue }
    }
}
