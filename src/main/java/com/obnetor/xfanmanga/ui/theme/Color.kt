/*
 * Builds one light and one dark Material 3 color scheme for each accent option by laying
 * accent-specific primary, secondary and tertiary roles over two shared neutral base schemes, then
 * looks them up by option. Each call to a public function goes through paletteFor, which maps the
 * option to its palette through accentPalettes and falls back to the blue palette. All palettes
 * are private top-level values built once, so the file's declaration order is a rule: the base
 * schemes must come before the palettes, and the palettes before the map. Otherwise an initializer
 * reads a value that is not yet set.
 */
package com.obnetor.xfanmanga.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

import com.obnetor.xfanmanga.data.settings.AccentColorOption

/**
 * Groups everything one accent needs. displayName is the user-facing label, previewColor is a
 * swatch chosen separately from the scheme roles, and light and dark are complete ColorSchemes.
 */
private data class AccentPalette(
    val displayName: String,
    val previewColor: Color,
    val light: ColorScheme,
    val dark: ColorScheme,
)

/**
 * Neutral roles shared by every light palette. Any role not listed here, such as error or outline,
 * keeps the lightColorScheme default in every palette.
 */
private val LightBaseColors = lightColorScheme(
    background = Color.White,
    onBackground = Color(0xFF1C1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFF2F2F2),
    onSurfaceVariant = Color(0xFF44464F),
)

/**
 * Dark counterpart of LightBaseColors, with a pure black background. It is shared by every dark
 * palette in the same way.
 */
private val DarkBaseColors = darkColorScheme(
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF121212),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1E1E1E),
    onSurfaceVariant = Color(0xFFCAC4D0),
)

/**
 * Also serves as the fallback palette in paletteFor. Its dark primaryContainer reuses its light
 * primary, so the filled container in dark mode keeps the strong light-mode blue.
 */
private val BluePalette = AccentPalette(
    displayName = "蔚蓝",
    previewColor = Color(0xFF3B82F6),
    light = lightPalette(
        primary = Color(0xFF1D4ED8),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDBEAFE),
        onPrimaryContainer = Color(0xFF1E3A8A),
        secondary = Color(0xFF0EA5E9),
        onSecondary = Color.White,
        tertiary = Color(0xFF6366F1),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFF93C5FD),
        onPrimary = Color(0xFF0B1120),
        primaryContainer = Color(0xFF1D4ED8),
        onPrimaryContainer = Color(0xFFDBEAFE),
        secondary = Color(0xFF38BDF8),
        onSecondary = Color(0xFF00293C),
        tertiary = Color(0xFF818CF8),
        onTertiary = Color(0xFF111C4D),
    ),
)

/**
 * Same layout as the blue palette. Dark mode switches to lighter primary tints paired with very
 * dark on-colors to keep text readable.
 */
private val GreenPalette = AccentPalette(
    displayName = "青绿",
    previewColor = Color(0xFF22C55E),
    light = lightPalette(
        primary = Color(0xFF15803D),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFBBF7D0),
        onPrimaryContainer = Color(0xFF064E3B),
        secondary = Color(0xFF22C55E),
        onSecondary = Color.White,
        tertiary = Color(0xFF0D9488),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFF86EFAC),
        onPrimary = Color(0xFF032012),
        primaryContainer = Color(0xFF166534),
        onPrimaryContainer = Color(0xFFDCFCE7),
        secondary = Color(0xFF4ADE80),
        onSecondary = Color(0xFF00391D),
        tertiary = Color(0xFF14B8A6),
        onTertiary = Color(0xFF002522),
    ),
)

/**
 * Here the light and dark schemes share the same secondary color, and only onSecondary changes
 * between them.
 */
private val PinkPalette = AccentPalette(
    displayName = "粉紫",
    previewColor = Color(0xFFE879F9),
    light = lightPalette(
        primary = Color(0xFFDB2777),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFCE7F3),
        onPrimaryContainer = Color(0xFF831843),
        secondary = Color(0xFFF472B6),
        onSecondary = Color.White,
        tertiary = Color(0xFF8B5CF6),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFFF9A8D4),
        onPrimary = Color(0xFF4A0E2F),
        primaryContainer = Color(0xFFBE185D),
        onPrimaryContainer = Color(0xFFFCE7F3),
        secondary = Color(0xFFF472B6),
        onSecondary = Color(0xFF4A0630),
        tertiary = Color(0xFFD8B4FE),
        onTertiary = Color(0xFF30104D),
    ),
)

/**
 * Unlike the other light palettes, this one gives onSecondary a dark color rather than white, to
 * match its bright yellow secondary.
 */
private val YellowPalette = AccentPalette(
    displayName = "暖黄",
    previewColor = Color(0xFFFACC15),
    light = lightPalette(
        primary = Color(0xFFD97706),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFEF3C7),
        onPrimaryContainer = Color(0xFF78350F),
        secondary = Color(0xFFFACC15),
        onSecondary = Color(0xFF422C00),
        tertiary = Color(0xFFF97316),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFFFCD34D),
        onPrimary = Color(0xFF3F2205),
        primaryContainer = Color(0xFFB45309),
        onPrimaryContainer = Color(0xFFFEF3C7),
        secondary = Color(0xFFEAB308),
        onSecondary = Color(0xFF241A00),
        tertiary = Color(0xFFFB923C),
        onTertiary = Color(0xFF311200),
    ),
)

/**
 * Like the pink palette, it keeps one secondary color for both modes.
 */
private val RedPalette = AccentPalette(
    displayName = "热烈红",
    previewColor = Color(0xFFEF4444),
    light = lightPalette(
        primary = Color(0xFFDC2626),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFEE2E2),
        onPrimaryContainer = Color(0xFF7F1D1D),
        secondary = Color(0xFFF87171),
        onSecondary = Color.White,
        tertiary = Color(0xFFFB7185),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFFFCA5A5),
        onPrimary = Color(0xFF4B0E0E),
        primaryContainer = Color(0xFFB91C1C),
        onPrimaryContainer = Color(0xFFFEE2E2),
        secondary = Color(0xFFF87171),
        onSecondary = Color(0xFF4F000B),
        tertiary = Color(0xFFF472B6),
        onTertiary = Color(0xFF461126),
    ),
)

/**
 * In the dark scheme, tertiary and primaryContainer are the same color.
 */
private val GrayPalette = AccentPalette(
    displayName = "极简灰",
    previewColor = Color(0xFF6B7280),
    light = lightPalette(
        primary = Color(0xFF4B5563),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE5E7EB),
        onPrimaryContainer = Color(0xFF111827),
        secondary = Color(0xFF6B7280),
        onSecondary = Color.White,
        tertiary = Color(0xFF9CA3AF),
        onTertiary = Color.White,
    ),
    dark = darkPalette(
        primary = Color(0xFF9CA3AF),
        onPrimary = Color(0xFF111827),
        primaryContainer = Color(0xFF4B5563),
        onPrimaryContainer = Color(0xFFE5E7EB),
        secondary = Color(0xFF6B7280),
        onSecondary = Color(0xFF141922),
        tertiary = Color(0xFF4B5563),
        onTertiary = Color(0xFFD1D5DB),
    ),
)

/**
 * This map is the only route from an option to a palette. An option left out here silently gets
 * the blue palette instead of failing.
 */
private val accentPalettes = mapOf(
    AccentColorOption.Blue to BluePalette,
    AccentColorOption.Green to GreenPalette,
    AccentColorOption.Pink to PinkPalette,
    AccentColorOption.Yellow to YellowPalette,
    AccentColorOption.Red to RedPalette,
    AccentColorOption.Gray to GrayPalette,
)

/**
 * Builds a light scheme by copying LightBaseColors and replacing only the eight accent roles. The
 * six neutral arguments pass back the base's own values, so they change nothing. Editing a neutral
 * color therefore means editing LightBaseColors.
 */
private fun lightPalette(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondary: Color,
    onSecondary: Color,
    tertiary: Color,
    onTertiary: Color,
): ColorScheme {
    return LightBaseColors.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        tertiary = tertiary,
        onTertiary = onTertiary,
        background = LightBaseColors.background,
        onBackground = LightBaseColors.onBackground,
        surface = LightBaseColors.surface,
        onSurface = LightBaseColors.onSurface,
        surfaceVariant = LightBaseColors.surfaceVariant,
        onSurfaceVariant = LightBaseColors.onSurfaceVariant,
    )
}

/**
 * Mirror of lightPalette that starts from DarkBaseColors. The same eight accent roles are
 * replaced, and all other roles come from the dark base.
 */
private fun darkPalette(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondary: Color,
    onSecondary: Color,
    tertiary: Color,
    onTertiary: Color,
): ColorScheme {
    return DarkBaseColors.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        tertiary = tertiary,
        onTertiary = onTertiary,
        background = DarkBaseColors.background,
        onBackground = DarkBaseColors.onBackground,
        surface = DarkBaseColors.surface,
        onSurface = DarkBaseColors.onSurface,
        surfaceVariant = DarkBaseColors.surfaceVariant,
        onSurfaceVariant = DarkBaseColors.onSurfaceVariant,
    )
}

// Unknown accents fall back to the blue palette
private fun paletteFor(accent: AccentColorOption): AccentPalette =
    accentPalettes[accent] ?: BluePalette

/**
 * Returns one of the prebuilt instances, so repeated calls give the same object. For example,
 * (Green, true) returns GreenPalette.dark, and an unmapped option with false returns
 * BluePalette.light.
 */
fun accentColorScheme(accent: AccentColorOption, darkTheme: Boolean): ColorScheme {
    val palette = paletteFor(accent)
    return if (darkTheme) palette.dark else palette.light
}

/**
 * Reads the label through the same fallback, so an unmapped option shows the blue palette's name.
 */
fun accentDisplayName(accent: AccentColorOption): String =
    paletteFor(accent).displayName

/**
 * Returns the swatch color, not a scheme role. For blue, the swatch 0xFF3B82F6 differs from both
 * its light and dark primary.
 */
fun accentPreviewColor(accent: AccentColorOption): Color =
    paletteFor(accent).previewColor
