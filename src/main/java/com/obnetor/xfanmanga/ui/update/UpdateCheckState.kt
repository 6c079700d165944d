/*
 * Holds one immutable snapshot of the update screen: installed and latest version names, loading
 * and error, channel, dialog, chosen download URL, forced-update flag, floating button visibility
 * and scroll direction.
 */
package com.obnetor.xfanmanga.ui.update

import com.obnetor.xfanmanga.data.update.ReleaseInfo
import com.obnetor.xfanmanga.data.update.UpdateChannel

/**
 * releaseInfo is fetched for the installed version, while availableUpdateInfo is the newer release
 * from the last check, or null when none applies.
 */
data class UpdateCheckState(
    val currentVersionName: String = "alpha0.9-1026",
    val releaseInfo: ReleaseInfo? = null,
    val availableUpdateInfo: ReleaseInfo? = null,
    val latestVersionName: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val channel: UpdateChannel = UpdateChannel.Stable,
    val isUpdateAvailable: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val updateDialogMessage: String? = null,
    val resolvedDownloadUrl: String? = null,
    val isForceUpdateRequired: Boolean = false,
    val showFloatingCheckButton: Boolean = true,
    val scrollDirection: ScrollDirection = ScrollDirection.Idle
)
