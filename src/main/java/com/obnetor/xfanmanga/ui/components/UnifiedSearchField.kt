/*
 * Renders a single-line, rounded Material3 outlined text field that serves as a search box. The
 * caller owns the text: it arrives as value, and every edit goes back out through onValueChange.
 * Pressing the keyboard's search action hands the current value to onSearch. Focus uses either a
 * caller-supplied FocusRequester or an internal one, and autoFocus requests focus and shows the
 * soft keyboard. Three previews render the empty, filled and read-only states inside the app
 * theme.
 */
package com.obnetor.xfanmanga.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.ui.theme.XfanmangaTheme

/**
 * 统一的搜索输入框组件
 * 
 * @param modifier 修饰符
 * @param value 搜索文本
 * @param onValueChange 文本变化回调
 * @param onSearch 搜索动作回调（键盘搜索动作）
 * @param placeholder 占位符文本
 * @param enabled 是否可用
 * @param readOnly 是否只读
 * @param showTrailingIcon 是否显示清除按钮
 * @param autoFocus 是否自动获取焦点
 * @param focusRequester 外部焦点请求器（可选，用于手动控制焦点）
 */
@Composable
fun UnifiedSearchField(
    modifier: Modifier = Modifier,
    value: String = "",
    onValueChange: (String) -> Unit = {},
    onSearch: (String) -> Unit = {},
    placeholder: String = "搜索作品...",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    showTrailingIcon: Boolean = false,
    autoFocus: Boolean = false,
    focusRequester: FocusRequester? = null
) {
    // Remembered so the same requester stays attached through the focusRequester modifier across
    // recompositions; it is used only when the caller passes none.
    val internalFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester takes precedence, which lets the parent move focus itself; the
    // modifier below attaches whichever one is chosen.
    val actualFocusRequester = focusRequester ?: internalFocusRequester
    // This can be null where no software keyboard controller is available, hence the safe call
    // when showing the keyboard.
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 自动获取焦点
    LaunchedEffect(autoFocus) {
        // Runs when the field enters composition and again whenever autoFocus changes, for example
        // from false to true. A read-only field skips both focus and keyboard, so autoFocus = true
        // with readOnly = true does nothing.
        if (autoFocus && !readOnly) {
            actualFocusRequester.requestFocus()
            keyboardController?.show()
        }
    }
    
    // 搜索操作处理
    val handleSearch: () -> Unit = remember(value, onSearch) {
        {
            // Keyed on value and onSearch, so the lambda is rebuilt after each edit and sends the
            // latest text: typing "abc" and then pressing search calls onSearch("abc").
            onSearch(value)
        }
    }
    
    // 按键操作配置
    val keyboardActions = KeyboardActions(
        onSearch = {
            handleSearch()
        }
    )
    
    // Material3 颜色配置
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
        cursorColor = MaterialTheme.colorScheme.primary,
        focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
        unfocusedBorderColor = Color.Transparent,
        focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
    
    // The caller's modifier is applied first, so padding such as the previews' 16.dp shrinks the
    // space that fillMaxWidth then fills. The height stays fixed at 48.dp.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .focusRequester(actualFocusRequester),
        enabled = enabled,
        readOnly = readOnly,
        placeholder = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The placeholder carries its own search icon because the leading icon is dropped
                // while the text is blank, so the field shows one search icon in both the empty
                // and the typed state.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索图标",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Limited to one line with an ellipsis so that a long placeholder is cut off
                // instead of overflowing the fixed-height field.
                Text(
                    text = placeholder,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Normal
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        },
        leadingIcon = if (value.isNotBlank()) {
            {
                // Shown only for non-blank text. Text made only of spaces, such as "  ", hides the
                // placeholder but is also blank, so no search icon appears in that case.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索图标",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else null,
        trailingIcon = if (showTrailingIcon && value.isNotBlank()) {
            {
                // Present only when showTrailingIcon is true and the text is non-blank; an empty
                // field never shows it, even with the flag set.
                androidx.compose.material3.IconButton(
                    onClick = {},
                    enabled = false
                ) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "清除搜索"
                    )
                }
            }
        } else null,
        isError = false,
        keyboardOptions = KeyboardOptions.Default.copy(
            imeAction = ImeAction.Search
        ),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = colors
    )
}

/**
 * 预览组件
 */
@Preview(showBackground = true, name = "UnifiedSearchField - Empty")
@Composable
private fun UnifiedSearchFieldPreview() {
    XfanmangaTheme {
        // An empty value exercises the placeholder path, where the icon sits inside the
        // placeholder row.
        UnifiedSearchField(
            value = "",
            onValueChange = {},
            onSearch = {},
            placeholder = "搜索作品...",
            modifier = Modifier.padding(16.dp)
        )
    }
}

/**
 * 预览组件 - 带有搜索文本
 */
@Preview(showBackground = true, name = "UnifiedSearchField - With Text")
@Composable
private fun UnifiedSearchFieldWithTextPreview() {
    XfanmangaTheme {
        // The non-blank value together with showTrailingIcon = true renders both the leading
        // search icon and the trailing clear icon.
        UnifiedSearchField(
            value = "约会大作战",
            onValueChange = {},
            onSearch = {},
            placeholder = "搜索作品...",
            showTrailingIcon = true,
            modifier = Modifier.padding(16.dp)
        )
    }
}

/**
 * 预览组件 - 只读模式
 */
@Preview(showBackground = true, name = "UnifiedSearchField - ReadOnly")
@Composable
private fun UnifiedSearchFieldReadOnlyPreview() {
    XfanmangaTheme {
        // readOnly is set while autoFocus keeps its default of false, so no focus request or
        // keyboard is triggered and only the placeholder shows.
        UnifiedSearchField(
            value = "",
            placeholder = "搜索作品...",
            readOnly = true,
            modifier = Modifier.padding(16.dp)
        )
    }
}
