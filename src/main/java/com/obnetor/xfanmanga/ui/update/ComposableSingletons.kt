package com.obnetor.xfanmanga.ui.update

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cache of the [Composable] expressions
 */
internal object ComposableSingletons {
  /**
   * Each lambda is held as a val, so every recomposition reuses the same instance. The RowScope
   * receiver fits a Button-style content slot.
   */
  internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  internal val lambda2: @Composable RowScope.() -> Unit = {
    Text(text = "获取下载链接")
  }

  /**
   * The AnimatedVisibilityScope receiver means this only works as content of an AnimatedVisibility
   * block. Primary colour marks an optional update.
   */
  internal val lambda3: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "发现新版本，点击下方按钮获取更多信息。",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  /**
   * Error colour sets the unsupported-version notice apart from the optional-update one.
   */
  internal val lambda4: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "当前版本已不再受支持，请立即更新以继续使用。",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  internal val lambda5: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
  }
}
