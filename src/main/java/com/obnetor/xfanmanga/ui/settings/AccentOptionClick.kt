/*
 * Click handler for one accent swatch: each invocation launches a coroutine in the given scope
 * that stores its option as the accent.
 */
package com.obnetor.xfanmanga.ui.settings

import com.obnetor.xfanmanga.data.settings.AccentColorOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccentOptionClick(
    private val scope: CoroutineScope,
    private val themePrefs: ThemePreferences,
    private val option: AccentColorOption,
) : () -> Unit {
    override fun invoke() {
        // The write is not awaited, so invoke returns before the preference is stored.
        scope.launch { themePrefs.setAccent(option) }
    }
}
