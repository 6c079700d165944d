package com.obnetor.xfanmanga.ui.update

import android.os.Build
import com.obnetor.xfanmanga.data.update.ReleaseDownloadItem
import com.obnetor.xfanmanga.data.update.ReleaseInfo
import java.util.Locale

private val ABI_DELIMITER_REGEX = Regex("[,;|\\s]+")

// Picks the split APK for the first supported device ABI that has one, else the universal APK.
internal fun ReleaseInfo.resolvePreferredDownloadUrl(): String? {
    // Without download assets there is no universal fallback either, so the result is null.
    val assets = downloadAssets ?: return null
    // Locale.ROOT keeps lowercasing independent of the device language, so an ABI name compares
    // the same everywhere.
    val deviceAbis = Build.SUPPORTED_ABIS?.map { it.lowercase(Locale.ROOT) } ?: emptyList()
    for (abi in deviceAbis) {
        // Device ABIs come in preference order, so the first ABI with a matching split wins over
        // later ones.
        assets.splits.firstOrNull { item -> item.matchesAbi(abi) }?.url?.let { return it }
    }
    return assets.universal?.url
}

// An item's ABI field may list several ABIs separated by commas, semicolons, pipes or whitespace.
private fun ReleaseDownloadItem.matchesAbi(targetAbi: String): Boolean {
    val rawAbi = abi ?: return false
    val normalizedTarget = targetAbi.lowercase(Locale.ROOT)
    val normalizedAbi = rawAbi.lowercase(Locale.ROOT)
    if (normalizedAbi == normalizedTarget) {
        return true
    }

    // A leading delimiter makes split return an empty first token, which the isNotEmpty check
    // skips.
    return rawAbi
        .split(ABI_DELIMITER_REGEX)
        .map { it.trim().lowercase(Locale.ROOT) }
        .any { it.isNotEmpty() && it == normalizedTarget }
}
