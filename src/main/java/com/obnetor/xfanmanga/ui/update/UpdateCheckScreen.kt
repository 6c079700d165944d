/*
 * Renders the update-check screen and the update dialog as stateless Compose UI. Both read
 * everything from an UpdateCheckState and report user actions through callbacks. The screen is a
 * scrolling column of cards for the channel, version info, release notes and announcement, with a
 * floating check button laid over it. The scroll offset is turned into a show or hide decision
 * that is sent to the view model, and the button then follows state.showFloatingCheckButton. The
 * dialog and its link buttons open download pages through openUrl, which shows a toast instead of
 * throwing when no app can handle the link.
 */
package com.obnetor.xfanmanga.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInBack
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.update.UpdateChannel
import dev.jeziellago.compose.markdowntext.MarkdownText

/**
 * 版本更新检查屏幕。
 *
 * 显示当前版本、远程最新版本、发布日志、公告和更新通道切换交互控件。
 * 底部悬浮按钮根据滚动方向与位置显示或隐藏，点击后检查更新。
 *
 * @param state [UpdateCheckState] 版本检查状态。
 * @param onChannelSelected 切换更新通道时触发的回调。
 * @param onRefresh 版本信息出错时点击重试后触发的回调。
 * @param onCheckNow 点击悬浮按钮检查更新时触发的回调。
 * @param viewModel 接收滚动方向与悬浮按钮可见性的 ViewModel。
 */
@Composable
fun UpdateCheckScreen(
    state: UpdateCheckState,
    onChannelSelected: (UpdateChannel) -> Unit,
    onRefresh: () -> Unit,
    onCheckNow: () -> Unit,
    viewModel: UpdateCheckViewModel
) {
    val scrollState = rememberScrollState()
    // Kept across recompositions so each run of the effect below can compare the new pixel offset
    // with the offset it last handled.
    var previousScrollOffset by remember { mutableStateOf(0) }
    // Starts as true, so an upward direction is assumed until the first real scroll arrives.
    var isScrollingUp by remember { mutableStateOf(true) }

    // Keyed on the offset, so the effect restarts on every change in scroll position and works
    // only on the newest value.
    LaunchedEffect(scrollState.value) {
        val scrollOffset = scrollState.value
        val delta = scrollOffset - previousScrollOffset

        // A zero delta is skipped, for example on the first launch where the offset and
        // previousScrollOffset are both 0. Without this check, the view model would receive a
        // direction and a visibility when nothing moved.
        if (delta != 0) {
            val scrollDirection = if (delta > 0) ScrollDirection.Down else ScrollDirection.Up
            isScrollingUp = delta < 0

            // Rules are checked in order. An offset under 100 px always shows the button, and any
            // upward scroll shows it. A downward scroll past 200 px hides it. For example,
            // scrolling down to 150 keeps the current state.showFloatingCheckButton, 250 hides it,
            // and 50 shows it.
            val shouldShow = when {
                scrollOffset < 100 -> true
                isScrollingUp -> true
                !isScrollingUp && scrollOffset > 200 -> false
                else -> state.showFloatingCheckButton
            }

            // The button below reads state.showFloatingCheckButton rather than shouldShow, so it
            // only changes once the view model reflects this call back into state.
            viewModel.updateScrollDirection(scrollDirection)
            viewModel.updateFloatingButtonVisibility(shouldShow)

            // Updated only after a real move, so the next delta is measured from the last handled
            // offset.
            previousScrollOffset = scrollOffset
        }
    }
    // A Box is used so the floating button can overlay the bottom-end corner of the scrolling
    // column instead of taking space in it.
    Box(modifier = Modifier.fillMaxSize()) {
        // scrollState is attached here, so its value is this column's pixel offset, and that
        // offset drives the effect above.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 顶部加载进度条：更新检查阶段明确可感知
            if (state.isLoading) {
                // Shown at the top of the column while state.isLoading is true. It adds to the
                // layout rather than replacing any card.
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .size(32.dp),
                    strokeWidth = 3.dp
                )
            }

            // 更新通道卡片
            Text(text = "更新通道", style = MaterialTheme.typography.titleMedium)
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Any channel other than UpdateChannel.Beta is labelled as stable.
                    Text(
                        text = if (state.channel == UpdateChannel.Beta) "当前：测试通道" else "当前：稳定通道",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = "切换测试通道可优先体验新版本，可能包含不稳定变化。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Divider()
                    // The switch only reports the chosen channel. It stays at its old position
                    // until the caller changes state.channel.
                    ChannelToggleRow(
                        isBeta = state.channel == UpdateChannel.Beta,
                        onToggleChannel = onChannelSelected
                    )
                }
            }

            // 版本信息卡片
            Text(text = "版本信息", style = MaterialTheme.typography.titleMedium)
            VersionInfoSection(state = state, onRetry = onRefresh)

            // 发布日志卡片
            Text(text = "更新日志", style = MaterialTheme.typography.titleMedium)
            ReleaseNotesSection(state = state)

            // 公告卡片
            Text(text = "更新公告", style = MaterialTheme.typography.titleMedium)
            AnnouncementSection(state = state)
        }

        // The `{ it }` lambdas offset the slide by the button's full height, so it enters from
        // below and leaves downward. Entry lasts 400 ms with an overshooting ease; exit lasts 300
        // ms.
        AnimatedVisibility(
            visible = state.showFloatingCheckButton,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            enter = slideInVertically(
                animationSpec = tween(
                    durationMillis = 400,
                    easing = EaseOutBack
                )
            ) { it } + fadeIn(animationSpec = tween(400)),
            exit = slideOutVertically(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = EaseInBack
                )
            ) { it } + fadeOut(animationSpec = tween(300))
        ) {
            // Read once per composition and used for the click guard, colors and elevation alike.
            // While loading, a click does nothing, and the button is flattened and drawn in
            // surface-variant colors.
            val isLoading = state.isLoading
            ExtendedFloatingActionButton(
                text = fabTextContent(state),
                icon = fabIconContent(state),
                onClick = { if (isLoading) { /* 加载中不处理点击 */ } else onCheckNow() },
                modifier = Modifier.padding(end = 8.dp),
                containerColor = if (isLoading) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primary,
                contentColor = if (isLoading) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onPrimary,
                elevation = if (isLoading) FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp,
                    focusedElevation = 0.dp
                ) else FloatingActionButtonDefaults.elevation()
            )
        }
    }
}

/**
 * 发现更新或已在最新版本的对话框。
 * 强制更新时不可关闭，只能前往下载。
 */
@Composable
fun UpdateAvailableDialog(
    state: UpdateCheckState,
    onDismiss: () -> Unit
) {
    val info = state.availableUpdateInfo
    val message = state.updateDialogMessage
    val force = state.isForceUpdateRequired
    // Returns without drawing unless showUpdateDialog is set and there is a forced update, update
    // info or a message. A forced update still shows the dialog when both info and message are
    // null.
    if (!state.showUpdateDialog || (!force && info == null && message == null)) return

    val context = LocalContext.current
    val resolvedUrl = state.resolvedDownloadUrl

    // When the update is forced, back presses and outside taps are ignored, so the dialog cannot
    // be dismissed.
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        confirmButton = {
            if (force) {
                // In forced mode, this button opens the download URL without calling onDismiss, so
                // the dialog stays up. It is disabled when the resolved URL is null or blank.
                TextButton(
                    onClick = {
                        if (!resolvedUrl.isNullOrBlank()) openUrl(context, resolvedUrl)
                    },
                    enabled = !resolvedUrl.isNullOrBlank()
                ) {
                    updateDownloadLabel(resolvedUrl)
                }
            } else {
                // Without a forced update, the confirm slot only closes the dialog.
                TextButton(onClick = onDismiss) { dismissLabel() }
            }
        },
        dismissButton = {
            if (!force && info != null) {
                // The open-link button appears only when the update is not forced, info exists and
                // the URL is not blank. It opens the link first and then closes the dialog.
                if (!resolvedUrl.isNullOrBlank()) {
                    TextButton(onClick = { openUrl(context, resolvedUrl); onDismiss() }) {
                        openLinkLabel()
                    }
                }
            }
        },
        title = {
            Text(
                text = if (info != null) "发现新版本 ${info.versionName}" else "已是最新",
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Update info takes priority. A plain message is shown only when there is no info,
                // and the force warning is shown only inside the info branch.
                if (info != null) {
                    Text(
                        text = "当前版本：${state.currentVersionName}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "远端最新：${info.versionName}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Null or blank release notes are skipped, so no empty Markdown block is
                    // drawn.
                    info.releaseNotes?.let {
                        if (it.isNotBlank()) {
                            MarkdownText(
                                markdown = it,
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    if (force) Text(
                        "当前版本已低于远端要求的最低版本，请立即更新应用。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                } else if (message != null) {
                    Text(message, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    )
}

/**
 * 包裹通道切换的标题、说明与开关。
 *
 * @param isBeta 当前是否为测试通道。
 * @param onToggleChannel 切换开关时触发的回调。
 */
@Composable
private fun ChannelToggleRow(
    isBeta: Boolean,
    onToggleChannel: (UpdateChannel) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = if (isBeta) "测试通道" else "稳定通道",
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = if (isBeta) "当前会优先尝试测试版更新" else "当前仅获取稳定版更新",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Checked maps to Beta and unchecked maps to Stable. The switch position comes from isBeta
        // alone.
        Switch(
            checked = isBeta,
            onCheckedChange = { checked ->
                onToggleChannel(if (checked) UpdateChannel.Beta else UpdateChannel.Stable)
            }
        )
    }
}

/**
 * Shows the current and remote versions. The update, force-update and error rows each animate in
 * and out on their own flag. Retrying goes through onRetry.
 */
@Composable
private fun VersionInfoSection(
    state: UpdateCheckState,
    onRetry: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "当前版本：${state.currentVersionName}",
                style = MaterialTheme.typography.bodyLarge
            )
            // While no remote version has been fetched, a placeholder is shown instead of null.
            Text(
                text = "远端最新：${state.latestVersionName ?: "暂未获取"}",
                style = MaterialTheme.typography.bodyLarge
            )
            AnimatedVisibility(visible = state.isUpdateAvailable) {
                updateAvailableLabel()
            }
            AnimatedVisibility(visible = state.isForceUpdateRequired) {
                forceUpdateLabel()
            }
            // Visible whenever errorMessage is non-null, regardless of the loading state.
            AnimatedVisibility(visible = state.errorMessage != null) {
                versionErrorContent(state, onRetry)
            }
        }
    }
}

/**
 * 发布日志区域，显示远端返回的更新说明文本。
 *
 * @param state [UpdateCheckState] 版本检查状态。
 */
@Composable
private fun ReleaseNotesSection(state: UpdateCheckState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A missing releaseInfo, null notes or blank notes all fall back to the placeholder
            // text.
            val notes = state.releaseInfo?.releaseNotes
            if (!notes.isNullOrBlank()) {
                MarkdownText(
                    markdown = notes,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text(
                    text = "暂无更新日志",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * 公告区域，展示远端返回的公告信息。
 *
 * @param state [UpdateCheckState] 版本检查状态。
 */
@Composable
private fun AnnouncementSection(state: UpdateCheckState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This follows the same fallback rule as the release notes: a null releaseInfo or a
            // null or blank announcement shows the placeholder.
            val announcement = state.releaseInfo?.announcement
            if (!announcement.isNullOrBlank()) {
                MarkdownText(
                    markdown = announcement,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text(
                    text = "暂无公告",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Module-internal so other update UI can open links the same way. A failure is reported as a short
 * toast and never reaches the caller.
 */
internal fun openUrl(context: Context, url: String) {
    try {
        // Which app handles the link is left to the system, based on the URI parsed from url.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // This catch comes before the general one, so the more specific "no app can open the link"
        // message wins when nothing can handle the intent.
        Toast.makeText(context, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Every other exception from building or starting the intent is reduced to a generic
        // failure toast.
        Toast.makeText(context, "打开链接失败", Toast.LENGTH_SHORT).show()
    }
}
