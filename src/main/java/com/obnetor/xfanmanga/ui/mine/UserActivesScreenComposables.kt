package com.obnetor.xfanmanga.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared RowScope content lambda, so it fits Button-style content slots; label reads "登录".
 */
val loginButtonContent: @Composable (RowScope.() -> Unit) = { Text("登录") }

/**
 * Same RowScope shape as loginButtonContent; label reads "刷新".
 */
val refreshButtonContent: @Composable (RowScope.() -> Unit) = { Text("刷新") }
