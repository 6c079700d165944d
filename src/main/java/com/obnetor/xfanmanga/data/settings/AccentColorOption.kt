/*
 * Accent color choices, each tied to the string saved in preferences.
 */
package com.obnetor.xfanmanga.data.settings

enum class AccentColorOption(val prefValue: String) {
    Blue("blue"),
    Green("green"),
    Pink("pink"),
    Yellow("yellow"),
    Red("red"),
    Gray("gray");

    companion object {
        /**
         * Null or unknown stored values fall back to Blue.
         */
        fun fromPref(value: String?): AccentColorOption =
            entries.firstOrNull { it.prefValue == value } ?: Blue
    }
}
