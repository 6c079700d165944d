package com.obnetor.xfanmanga.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Round avatar. A preset URL is drawn from its bundled drawable (no network load); any other
 * non-blank URL is loaded with Coil; a blank one shows the generic account icon.
 */
@Composable
fun AvatarImage(url: String?, modifier: Modifier = Modifier, size: Dp = 64.dp) {
    val preset = AvatarPresets.PRESET_AVATARS.firstOrNull { it.remotePath == url }
    val shaped = modifier.size(size).clip(CircleShape)
    when {
        preset != null -> Image(
            painter = painterResource(preset.drawableRes),
            contentDescription = "头像",
            modifier = shaped,
            contentScale = ContentScale.Crop
        )
        !url.isNullOrBlank() -> AsyncImage(
            model = url,
            contentDescription = "头像",
            modifier = shaped,
            contentScale = ContentScale.Crop
        )
        else -> Icon(Icons.Outlined.AccountCircle, contentDescription = "头像", modifier = shaped)
    }
}
