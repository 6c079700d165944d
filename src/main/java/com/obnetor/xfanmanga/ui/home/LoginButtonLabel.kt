/*
 * Row-scoped composable content that shows the fixed login label text.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val loginButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "登录")
}
