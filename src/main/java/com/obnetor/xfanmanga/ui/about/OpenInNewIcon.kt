/*
 * Supplies a reusable composable lambda that draws the auto-mirrored outlined open-in-new icon.
 */
package com.obnetor.xfanmanga.ui.about

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val openInNewIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.OpenInNew,
        contentDescription = null
    )
}
