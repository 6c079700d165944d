package com.obnetor.xfanmanga

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.obnetor.xfanmanga.data.settings.ThemeOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import com.obnetor.xfanmanga.data.settings.ThemeSettings
import com.obnetor.xfanmanga.ui.theme.XfanmangaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars from the first frame.
        enableEdgeToEdge()
        setContent {
            val context = applicationContext
            // Remembered so recomposition does not create a new ThemePreferences; built on
            // applicationContext so it never holds the activity.
            val themePreferences = remember { ThemePreferences(context) }
            // Until the DataStore flow emits, the theme renders with ThemeSettings.Default, so the
            // first frame can differ from saved settings.
            val settings by themePreferences.settingsFlow.collectAsState(initial = ThemeSettings.Default)
            val darkTheme = when (settings.option) {
                // System mode follows the device setting and recomposes when it changes; Light and
                // Dark ignore it.
                ThemeOption.System -> isSystemInDarkTheme()
                ThemeOption.Light -> false
                ThemeOption.Dark -> true
            }
            XfanmangaTheme(
                darkTheme = darkTheme,
                dynamicColor = settings.dynamicColor,
                accent = settings.accent,
            ) {
                MainNavHost()
            }
        }
    }
}
