/*
 * Pairs each preset avatar's remote image URL with a bundled drawable, and derives the list of
 * URLs alone from that same list so the two cannot drift apart.
 */
package com.obnetor.xfanmanga.ui.settings

import androidx.annotation.DrawableRes
import com.obnetor.xfanmanga.R

object AvatarPresets {
    data class PresetAvatar(
        val remotePath: String,
        @DrawableRes val drawableRes: Int,
    )

    /**
     * Sixteen entries: the default image paired with ic_avatar_default, then fifteen numbered
     * images, each paired with the drawable of the same number.
     */
    val PRESET_AVATARS = listOf(
        PresetAvatar("https://assets.example/userAvatar/default_avatar.png", R.drawable.ic_avatar_default),
        PresetAvatar("https://assets.example/userAvatar/01.webp", R.drawable.ic_avatar_01),
        PresetAvatar("https://assets.example/userAvatar/02.webp", R.drawable.ic_avatar_02),
        PresetAvatar("https://assets.example/userAvatar/03.webp", R.drawable.ic_avatar_03),
        PresetAvatar("https://assets.example/userAvatar/04.webp", R.drawable.ic_avatar_04),
        PresetAvatar("https://assets.example/userAvatar/05.webp", R.drawable.ic_avatar_05),
        PresetAvatar("https://assets.example/userAvatar/06.webp", R.drawable.ic_avatar_06),
        PresetAvatar("https://assets.example/userAvatar/07.webp", R.drawable.ic_avatar_07),
        PresetAvatar("https://assets.example/userAvatar/08.webp", R.drawable.ic_avatar_08),
        PresetAvatar("https://assets.example/userAvatar/09.webp", R.drawable.ic_avatar_09),
        PresetAvatar("https://assets.example/userAvatar/10.webp", R.drawable.ic_avatar_10),
        PresetAvatar("https://assets.example/userAvatar/11.webp", R.drawable.ic_avatar_11),
        PresetAvatar("https://assets.example/userAvatar/12.webp", R.drawable.ic_avatar_12),
        PresetAvatar("https://assets.example/userAvatar/13.webp", R.drawable.ic_avatar_13),
        PresetAvatar("https://assets.example/userAvatar/14.webp", R.drawable.ic_avatar_14),
        PresetAvatar("https://assets.example/userAvatar/15.webp", R.drawable.ic_avatar_15),
    )

    /**
     * Built once from PRESET_AVATARS in the same order, so index i here is the URL of preset i; it
     * is a List<String>, the type AvatarCache.prefetch takes.
     */
    val REMOTE_PRESET_PATHS = PRESET_AVATARS.map { it.remotePath }
}
