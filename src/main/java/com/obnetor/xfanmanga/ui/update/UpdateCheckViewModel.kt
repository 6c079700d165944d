/*
 * Runs update checks and publishes each outcome as one UpdateCheckState through a StateFlow for
 * the UI. refresh fetches release info for the installed version and re-judges an update already
 * found. checkForUpdates and runDailyAutoCheckIfNeeded both go through executeUpdateCheck, which
 * fetches the latest release of the saved channel, decides whether a normal or forced update
 * applies and picks a download URL for the device ABI. Every settings emission clears earlier
 * update results. When a daily auto check finds an update, its date is held in
 * pendingAutoCheckDate and marked completed only once the dialog is dismissed.
 */
package com.obnetor.xfanmanga.ui.update

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.update.ReleaseDownloadItem
import com.obnetor.xfanmanga.data.update.ReleaseInfo
import com.obnetor.xfanmanga.data.update.UpdateChannel
import com.obnetor.xfanmanga.data.update.UpdatePreferences
import com.obnetor.xfanmanga.data.update.UpdateRepository
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Matches one or more commas, semicolons, pipes or whitespace characters, so a run such as ", "
 * splits as a single separator.
 */
private val ABI_DELIMITER_REGEX = Regex("[,;|\\s]+")

// Picks the split APK for the first supported device ABI that has one, else the universal APK.
internal fun ReleaseInfo.resolvePreferredDownloadUrl(): String? {
    // With no download assets there is no URL to offer.
    val assets = downloadAssets ?: return null
    // SUPPORTED_ABIS is ordered by device preference, so the loop tries the best ABI first; a null
    // array becomes an empty list and falls through to the universal APK.
    val deviceAbis = Build.SUPPORTED_ABIS?.map { it.lowercase(Locale.ROOT) } ?: emptyList()
    for (abi in deviceAbis) {
        // Only the first split matching this ABI is used; if its url is null the loop moves on to
        // the next device ABI. Example: device ABIs [arm64-v8a, armeabi-v7a] with a single
        // armeabi-v7a split return that split's url.
        assets.splits.firstOrNull { item -> item.matchesAbi(abi) }?.url?.let { return it }
    }
    // Reached when no ABI produced a URL; null if there is no universal APK either.
    return assets.universal?.url
}

// An item's ABI field may list several ABIs separated by commas, semicolons, pipes or whitespace.
private fun ReleaseDownloadItem.matchesAbi(targetAbi: String): Boolean {
    // An item without an ABI never matches.
    val rawAbi = abi ?: return false
    val normalizedTarget = targetAbi.lowercase(Locale.ROOT)
    val normalizedAbi = rawAbi.lowercase(Locale.ROOT)
    // Fast path for a field that equals the target exactly, ignoring case.
    if (normalizedAbi == normalizedTarget) {
        return true
    }

    // Example: "ARM64-v8a; x86_64" splits into arm64-v8a and x86_64, so target x86_64 matches;
    // empty pieces from leading or trailing separators are skipped.
    return rawAbi
        .split(ABI_DELIMITER_REGEX)
        .map { it.trim().lowercase(Locale.ROOT) }
        .any { it.isNotEmpty() && it == normalizedTarget }
}

class UpdateCheckViewModel(
    private val repository: UpdateRepository,
    private val preferences: UpdatePreferences
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each method rewrites only the fields it sets
     * and keeps the rest.
     */
    private val _state = MutableStateFlow(UpdateCheckState())
    val state: StateFlow<UpdateCheckState> = _state.asStateFlow()

    /**
     * Date of a daily auto check that found an update; held until the user dismisses the dialog,
     * then written to preferences.
     */
    private var pendingAutoCheckDate: LocalDate? = null

    init {
        // The settings collector is started before the first refresh, so the state's channel
        // follows preferences from the start.
        observeChannel()
        refresh()
    }

    /**
     * Never opens the dialog: it stores releaseInfo and re-judges availableUpdateInfo from the
     * last check against the installed version.
     */
    fun refresh() {
        viewModelScope.launch {
            val currentVersion = _state.value.currentVersionName
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.fetchCurrentReleaseInfo(currentVersion)) {
                is NetworkResult.Success -> {
                    val info = result.data
                    // Re-evaluate the update that is already known from the last check
                    val pendingVersion = _state.value.availableUpdateInfo?.versionName
                    // Example: a known update with minSupportedCode 16 gives isForce true because
                    // 15 < 16; a code of 15 or a null code gives false.
                    val isForce = _state.value.availableUpdateInfo?.minSupportedCode?.let { CURRENT_VERSION_CODE < it } == true
                    // An update found earlier still counts only while its version name differs
                    // from the installed one.
                    val hasPendingUpdate = pendingVersion != null && pendingVersion != currentVersion
                    // The dialog stays as the last check left it: this answer may come after it.
                    _state.update {
                        // The download URL survives only while an update still stands;
                        // latestVersionName keeps its old value when info is null.
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            releaseInfo = info,
                            latestVersionName = info?.versionName ?: it.latestVersionName,
                            isUpdateAvailable = hasPendingUpdate || isForce,
                            resolvedDownloadUrl = if (hasPendingUpdate || isForce) it.resolvedDownloadUrl else null,
                            isForceUpdateRequired = isForce
                        )
                    }
                }

                is NetworkResult.Error -> {
                    // On failure a forced update keeps its flags, dialog, message and URL, so a
                    // failed request does not close it; without force, every update flag and the
                    // dialog are cleared.
                    _state.update {
                        val force = it.isForceUpdateRequired
                        it.copy(
                            releaseInfo = it.releaseInfo,
                            isLoading = false,
                            errorMessage = result.exception.message ?: "加载失败",
                            isUpdateAvailable = force,
                            isForceUpdateRequired = force,
                            showUpdateDialog = if (force) it.showUpdateDialog else false,
                            updateDialogMessage = if (force) it.updateDialogMessage else null,
                            resolvedDownloadUrl = if (force) it.resolvedDownloadUrl else null
                        )
                    }
                }

                // A Loading result only keeps the spinner on.
                NetworkResult.Loading -> {
                    _state.update { it.copy(isLoading = true) }
                }
            }
        }
    }

    /**
     * Manual check: the dialog opens even when no update exists, with the up-to-date message.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            executeUpdateCheck(showIfNoUpdate = true, autoCheckDate = null)
        }
    }

    fun runDailyAutoCheckIfNeeded() {
        viewModelScope.launch {
            val today = LocalDate.now()
            // Preferences decide whether today's auto check is still due; if not, nothing is
            // fetched.
            if (!preferences.shouldRunAutoCheck(today)) {
                return@launch
            }
            // Silent check: the dialog opens only when an update is found.
            executeUpdateCheck(showIfNoUpdate = false, autoCheckDate = today)
        }
    }

    fun dismissUpdateDialog() {
        // A forced update dialog cannot be closed, and any pending auto-check date stays unmarked.
        if (_state.value.isForceUpdateRequired) {
            return
        }
        _state.update {
            it.copy(
                showUpdateDialog = false,
                updateDialogMessage = null
            )
        }
        // The field is cleared before the launch, so a second dismiss cannot mark the same date
        // again.
        pendingAutoCheckDate?.let { date ->
            pendingAutoCheckDate = null
            viewModelScope.launch {
                preferences.markAutoCheckCompleted(date)
            }
        }
    }

    fun setChannel(channel: UpdateChannel) {
        // Only the preference is written; observeChannel receives the new value and resets the
        // update state.
        viewModelScope.launch {
            preferences.setChannel(channel)
        }
    }

    /**
     * 更新滚动方向
     */
    fun updateScrollDirection(direction: ScrollDirection) {
        _state.update { it.copy(scrollDirection = direction) }
    }

    /**
     * 更新悬浮按钮可见性
     */
    fun updateFloatingButtonVisibility(isVisible: Boolean) {
        _state.update { it.copy(showFloatingCheckButton = isVisible) }
    }

    private fun observeChannel() {
        viewModelScope.launch {
            var initial = true
            // Each settings emission, the first one included, clears results that belonged to the
            // previous channel.
            preferences.settingsFlow
                .collectLatest { settings ->
                    _state.update {
                        // latestVersionName falls back to the installed version's release name,
                        // dropping a name taken from the old channel.
                        it.copy(
                            availableUpdateInfo = null,
                            channel = settings.channel,
                            latestVersionName = it.releaseInfo?.versionName,
                            isLoading = false,
                            errorMessage = null,
                            isUpdateAvailable = false,
                            showUpdateDialog = false,
                            updateDialogMessage = null,
                            resolvedDownloadUrl = null,
                            isForceUpdateRequired = false
                        )
                    }
                    if (initial) {
                        initial = false
                    }
                }
        }
    }

    /**
     * showIfNoUpdate opens the dialog with an up-to-date message when nothing newer exists; a
     * non-null autoCheckDate is marked completed either at once or on dismiss.
     */
    private suspend fun executeUpdateCheck(showIfNoUpdate: Boolean, autoCheckDate: LocalDate?) {
        // Read from the preferences, not the state: at start the state may not hold the saved
        // channel yet.
        val channel = preferences.settingsFlow.first().channel
        val currentVersion = _state.value.currentVersionName
        _state.update { it.copy(isLoading = true, errorMessage = null) }
        // The boolean argument is true only for the Beta channel.
        when (val result = repository.fetchLatestReleaseInfo(channel == UpdateChannel.Beta)) {
            is NetworkResult.Success -> {
                val info = result.data
                val latest = info?.versionName
                val isForce = info?.minSupportedCode?.let { CURRENT_VERSION_CODE < it } == true
                // Names are compared only for inequality: a latest "1.3" against an installed
                // "1.2" is an update, and so is any other different name; a forced update counts
                // even when the names match.
                val hasUpdate = (latest != null && latest != currentVersion) || isForce
                // A URL is resolved only when there is an update to download.
                val downloadUrl = if (hasUpdate && info != null) {
                    info.resolvePreferredDownloadUrl()
                } else {
                    null
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        isUpdateAvailable = hasUpdate,
                        availableUpdateInfo = if (hasUpdate) info else null,
                        latestVersionName = latest ?: it.latestVersionName,
                        showUpdateDialog = hasUpdate || showIfNoUpdate,
                        isForceUpdateRequired = isForce,
                        updateDialogMessage = when {
                            // With an update no message text is set; availableUpdateInfo carries
                            // the release.
                            hasUpdate -> null
                            // Reached only on a manual check with no update; the text names the
                            // channel and the installed version.
                            showIfNoUpdate ->
                                "当前${if (channel == UpdateChannel.Beta) "测试通道" else "稳定通道"}的版本 $currentVersion 已经是最新。"

                            else -> null
                        },
                        resolvedDownloadUrl = if (hasUpdate) downloadUrl else null
                    )
                }
                // Only daily auto checks pass a date.
                if (autoCheckDate != null) {
                    if (hasUpdate) {
                        // Deferred: the day counts as checked only after dismissUpdateDialog.
                        pendingAutoCheckDate = autoCheckDate
                    } else {
                        // Nothing to show, so the day is marked right away.
                        preferences.markAutoCheckCompleted(autoCheckDate)
                        pendingAutoCheckDate = null
                    }
                }
            }

            is NetworkResult.Error -> {
                // On failure the earlier update fields stay as they were, and an auto-check date
                // is not marked.
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = result.exception.message ?: "加载失败"
                    )
                }
            }

            // A Loading result only keeps the spinner on.
            NetworkResult.Loading -> {
                _state.update { it.copy(isLoading = true) }
            }
        }
    }

    private companion object {
        // Version code of the installed app, compared against the release's minimum supported code
        const val CURRENT_VERSION_CODE = 15
    }
}
