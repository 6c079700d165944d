/*
 * Groups the three theme settings. Default gives the system theme, dynamic color on and a blue
 * accent.
 */
package com.obnetor.xfanmanga.data.settings

data class ThemeSettings(
    val option: ThemeOption,
    val dynamicColor: Boolean,
    val accent: AccentColorOption
) {
    companion object {
        val Default = ThemeSettings(
            option = ThemeOption.System,
            dynamicColor = true,
            accent = AccentColorOption.Blue
        )
    }
}
