/*
 * Supplies the text and icon content for the update-check UI. The floating button's label and icon
 * switch on UpdateCheckState.isLoading, the download label depends on whether a URL is present,
 * and the error row shows errorMessage beside a retry button. The fixed labels are stored once as
 * lambdas in an object, and the extension functions call those lambdas with their own receiver
 * scope.
 */
package com.obnetor.xfanmanga.ui.update

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cache of the [Composable] expressions
 */
internal object UpdateCheckLabels {
  /**
   * As an object property, the same lambda instance is returned on every access, whether it is
   * passed straight as button content or called through the wrappers below.
   */
  internal val dismissText: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  internal val openLinkText: @Composable RowScope.() -> Unit = {
    Text(text = "获取下载链接")
  }

  internal val updateAvailableText: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "发现新版本，点击下方按钮获取更多信息。",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val forceUpdateText: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "当前版本已不再受支持，请立即更新以继续使用。",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
  }
}

/** 悬浮按钮文字：检查中 / 检查更新。 */
internal fun fabTextContent(state: UpdateCheckState): @Composable () -> Unit = {
    Text(text = if (state.isLoading) "检查中…" else "检查更新")
}

/** 悬浮按钮图标：检查中显示进度圈。 */
internal fun fabIconContent(state: UpdateCheckState): @Composable () -> Unit = {
    if (state.isLoading) {
        // A 20dp spinner with a 2dp stroke stays close to icon size, and LocalContentColor makes
        // it match the text of the button it sits in.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current
        )
    } else {
        // With a null content description, accessibility services skip the icon.
        Icon(Icons.Outlined.SystemUpdate, contentDescription = null)
    }
}

/** 强制更新按钮的文字；没有下载链接时按钮不可用，文字说明原因。 */
@Composable
internal fun RowScope.updateDownloadLabel(resolvedUrl: String?) {
    // isNullOrBlank treats null, empty and whitespace-only URLs the same, so a URL of "  " also
    // shows the no-link text.
    Text(text = if (resolvedUrl.isNullOrBlank()) "暂无下载链接" else "立即更新")
}

/**
 * Each wrapper invokes the stored lambda with this as its receiver, so it can only be called
 * inside the matching RowScope or AnimatedVisibilityScope.
 */
@Composable
internal fun RowScope.dismissLabel() = UpdateCheckLabels.dismissText(this)

@Composable
internal fun RowScope.openLinkLabel() = UpdateCheckLabels.openLinkText(this)

@Composable
internal fun AnimatedVisibilityScope.updateAvailableLabel() = UpdateCheckLabels.updateAvailableText(this)

@Composable
internal fun AnimatedVisibilityScope.forceUpdateLabel() = UpdateCheckLabels.forceUpdateText(this)

/** 版本信息加载失败：错误文字与“重试”按钮。 */
@Composable
internal fun versionErrorContent(state: UpdateCheckState, onRetry: () -> Unit) {
    // CenterVertically keeps the button level with the message when the text wraps onto several
    // lines.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f gives the text the width left over after the retry button is measured,
        // so a long message wraps instead of pushing the button out. A null errorMessage becomes
        // empty text.
        Text(
            text = state.errorMessage.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        // The stored RowScope lambda is passed directly as the TextButton content.
        TextButton(onClick = onRetry, content = UpdateCheckLabels.retryText)
    }
}
