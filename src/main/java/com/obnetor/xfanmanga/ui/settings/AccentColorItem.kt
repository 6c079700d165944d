/*
 * Draws one accent choice in the settings: a ring from the palette's primary, secondary and
 * tertiary colours for the given light or dark mode, a preview circle and the palette's name.
 * Selection comes from comparing the saved ThemeSettings accent with this option. A tap runs an
 * AccentOptionClick built from the scope, the preferences and the option. While themeSettings is
 * null, the item is disabled and shows as unselected.
 */
package com.obnetor.xfanmanga.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.settings.AccentColorOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import com.obnetor.xfanmanga.data.settings.ThemeSettings
import com.obnetor.xfanmanga.ui.theme.accentColorScheme
import com.obnetor.xfanmanga.ui.theme.accentDisplayName
import com.obnetor.xfanmanga.ui.theme.accentPreviewColor
import kotlinx.coroutines.CoroutineScope

/**
 * One accent swatch: the preview colour inside a ring of the palette's colours (thicker when
 * selected), with the palette's name below. Tapping it saves the accent.
 *
 * @param darkTheme whether the ring previews the dark variant of the palette.
 */
@Composable
fun AccentColorItem(
    accentOption: AccentColorOption,
    themeSettings: ThemeSettings?,
    darkTheme: Boolean,
    scope: CoroutineScope,
    themePreferences: ThemePreferences,
) {
    // A null themeSettings makes isSelected false for every option.
    val isSelected = themeSettings?.accent == accentOption
    val scheme = accentColorScheme(accentOption, darkTheme)
    val ringColors = listOf(scheme.primary, scheme.secondary, scheme.tertiary)
    // Remembered on its three inputs, so the clickable modifier gets the same handler object
    // across recompositions until one of them changes.
    val onClick = remember(scope, themePreferences, accentOption) {
        AccentOptionClick(scope, themePreferences, accentOption)
    }
    // ringColors is a new list on each recomposition, but remember keys compare with equals, and
    // list equality compares contents. The painter is therefore rebuilt only when the selection or
    // the actual colours change.
    val ringPainter = remember(isSelected, ringColors) { RingPainter(isSelected, ringColors) }
    val name = accentDisplayName(accentOption)
    // The RadioButton role together with the selected semantics lets accessibility services
    // announce each swatch as a choice along with its selected state.
    Column(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(enabled = themeSettings != null, role = Role.RadioButton, onClick = onClick)
            .semantics { selected = isSelected }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // The Canvas fills the 56 dp box minus 4 dp on each side, so the ring is drawn in a 48
            // dp square around the 30 dp preview circle.
            Canvas(modifier = Modifier.fillMaxSize().padding(4.dp), onDraw = ringPainter)
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(accentPreviewColor(accentOption)),
                contentAlignment = Alignment.Center
            ) {
                if (isSelected) {
                    // The check mark has no content description because the selected state is
                    // already exposed through the Column's semantics; it is tinted with the
                    // palette's onPrimary.
                    Icon(Icons.Filled.Check, contentDescription = null, tint = scheme.onPrimary, modifier = Modifier.size(18.dp))
                }
            }
        }
        Text(
            text = name,
            style = MaterialTheme.typography.labelMedium,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
