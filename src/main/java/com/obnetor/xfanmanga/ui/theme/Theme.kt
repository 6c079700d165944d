/*
 * Picks the color scheme for the app's MaterialTheme and wraps the given content in it. When
 * dynamic color is requested and the device supports it, the system's wallpaper-based schemes are
 * used and the accent is ignored. Otherwise the scheme comes from accentColorScheme in Color.kt.
 */
package com.obnetor.xfanmanga.ui.theme

import android.os.Build

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.obnetor.xfanmanga.data.settings.AccentColorOption

/**
 * The accent argument only matters when dynamicColor is false or the device is below API 31.
 * darkTheme selects the light or dark variant in both paths.
 */
@Composable
fun XfanmangaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    accent: AccentColorOption = AccentColorOption.Blue,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // 开启动态颜色且系统支持（Android 12+）时优先使用系统取色
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The system schemes are rebuilt from the context on each recomposition and are not
            // cached with remember.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> remember(accent, darkTheme) {
            accentColorScheme(accent, darkTheme)
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
