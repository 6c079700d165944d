/*
 * Theme choices keyed by their saved preference string.
 */
package com.obnetor.xfanmanga.data.settings

enum class ThemeOption(val prefValue: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /**
         * Null or unrecognised values, as well as "system", map to System.
         */
        fun fromPref(value: String?): ThemeOption = when (value) {
            Light.prefValue -> Light
            Dark.prefValue -> Dark
            else -> System
        }
    }
}
