/*
 * Renders the settings page as one scrolling column and wires each row either to a caller callback
 * or to a local preference store. Login state comes from collecting the token provider's flow. It
 * decides whether the account row opens the profile or the login page, and whether the logout
 * button appears. Theme state comes from the ThemePreferences settings flow, which starts as null;
 * while it is null the theme controls are disabled, and the defaults (System, dynamic on) are used
 * only for display. Writes run in coroutines launched in the composition scope, and the controls
 * change only when the flow emits again, so that flow alone decides what they show.
 */
package com.obnetor.xfanmanga.ui.settings

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import com.obnetor.xfanmanga.data.settings.AccentColorOption
import com.obnetor.xfanmanga.data.settings.ThemeOption
import com.obnetor.xfanmanga.data.settings.ThemePreferences
import kotlinx.coroutines.launch

/**
 * 设置：账号信息、主题（亮色/暗色、自适应、预设颜色）、缓存管理、检查更新、关于与退出登录。
 *
 * @param onBack 系统返回时回调（调用方提示并退出设置）。
 * @param onProfileClick 已登录时点击“账号信息”，打开个人资料编辑。
 * @param onLogoutClick 退出登录（token 已清除）后回调。
 * @param onLoginClick 未登录时点击“账号信息”；默认与 [onLogoutClick] 相同，调用方以它打开登录页。
 * @param onCacheClick 点击“缓存管理”；默认清理本地章节缓存。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onUpdateCheckClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onLoginClick: () -> Unit = onLogoutClick,
    onCacheClick: () -> Unit = rememberCacheCleanupAction(),
) {
    // While this screen is composed, the system back press is consumed and passed to onBack; with
    // the default empty lambda, back does nothing here.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // remember keeps one provider for as long as the screen stays composed, instead of building a
    // new one on every recomposition. The application context is used because it outlives the
    // hosting activity.
    val tokenProvider = remember { DataStoreTokenProvider(context.applicationContext) }
    // 使用 Flow 收集 token 的变化
    val token by tokenProvider.tokenFlow.collectAsState(initial = tokenProvider.token)
    // A null, empty or whitespace-only token all count as logged out, so the first frame already
    // uses the current token rather than waiting for the flow.
    val isLoggedIn = !token.isNullOrBlank()
    
    // 主题设置
    val themePreferences = remember { ThemePreferences(context.applicationContext) }
    // null here means the stored theme settings have not been read yet; the dropdown, the switch
    // and the preset row all check for it.
    val themeSettings by themePreferences.settingsFlow.collectAsState(initial = null)
    val themeOption = themeSettings?.option ?: ThemeOption.System
    val scope = rememberCoroutineScope()
    
    // 检查系统是否支持动态颜色（Android 12+）
    val isDynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // This default only matters while settings are null, and the switch still shows off in that
    // case because its checked value also requires themeSettings != null.
    val dynamicColor = themeSettings?.dynamicColor ?: true

    // verticalScroll comes before padding, so the padding sits inside the scrolled content instead
    // of around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 账号信息
        ListItem(
            headlineContent = { 
                Text("账号信息")
            },
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The branch is chosen at click time from the latest collected token, so the
                    // same row switches target right after a login or logout.
                    if (isLoggedIn) {
                        onProfileClick()
                    } else {
                        onLoginClick()
                    }
                },
            supportingContent = { Text("登录或查看账号信息") },
            leadingContent = { Icon(Icons.Outlined.AccountCircle, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 主题设置
        ListItem(
            headlineContent = { Text("亮色/暗色") },
            modifier = Modifier.fillMaxWidth(),
            leadingContent = { Icon(Icons.Outlined.DarkMode, contentDescription = null) },
            trailingContent = {
                Box(
                    modifier = Modifier.widthIn(min = 0.dp, max = 144.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The new option is only written asynchronously; selectedOption comes from the
                    // flow, so the field shows the new label only after settingsFlow emits the
                    // stored value.
                    ThemeDropdownField(
                        selectedOption = themeOption,
                        enabled = themeSettings != null,
                        onOptionSelected = { option ->
                            scope.launch {
                                // Coroutines from rememberCoroutineScope are cancelled when the
                                // screen leaves composition, so a write that is still pending at
                                // that moment may not finish.
                                updateThemeOption(themePreferences, option)
                            }
                        }
                    )
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 是否启用自适应颜色
        ListItem(
            headlineContent = { Text("自适应") },
            modifier = Modifier.fillMaxWidth(),
            supportingContent = { 
                Text(
                    if (isDynamicColorSupported) "根据系统壁纸自动取色" 
                    else "需 Android 12 及以上版本"
                )
            },
            leadingContent = { Icon(Icons.Outlined.AutoAwesome, contentDescription = null) },
            trailingContent = {
                Switch(
                    checked = themeSettings != null && dynamicColor && isDynamicColorSupported,
                    onCheckedChange = { newValue ->
                        if (isDynamicColorSupported && themeSettings != null) {
                            // The switch is already disabled under the same condition; this check
                            // keeps the handler from writing if it is called anyway.
                            scope.launch {
                                updateDynamicColor(themePreferences, newValue)
                            }
                        }
                    },
                    enabled = isDynamicColorSupported && themeSettings != null
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 预设颜色列表（在自适应关闭或不支持时显示）
        val showPresetColors = !isDynamicColorSupported || (themeSettings != null && !dynamicColor)
        if (showPresetColors) {
            // Together with the preceding 12dp spacer, this puts the preset row 20dp below the
            // switch row.
            Spacer(modifier = Modifier.height(8.dp))
            // The enum list is built once and keeps declaration order, which is also the
            // left-to-right order of the swatches.
            val accentOptions = remember { AccentColorOption.values().toList() }
            // An explicit Light or Dark option overrides the system mode. For example, the system
            // in dark mode with the Light option chosen gives false; with System chosen it stays
            // true.
            var darkTheme = isSystemInDarkTheme()
            when (themeOption) {
                ThemeOption.Dark -> darkTheme = true
                ThemeOption.Light -> darkTheme = false
                ThemeOption.System -> { /* keep */ }
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // count is taken from accentOptions itself, so every index passed to the item
                // lambda is in range for accentOptions[index].
                items(
                    count = accentOptions.size,
                    key = ItemKeyByIndex({ (it as AccentColorOption).prefValue }, accentOptions),
                    contentType = ItemContentTypeByIndex(DefaultContentType, accentOptions)
                ) { index ->
                    AccentColorItem(
                        accentOption = accentOptions[index],
                        themeSettings = themeSettings,
                        darkTheme = darkTheme,
                        scope = scope,
                        themePreferences = themePreferences
                    )
                }
            }
            // 预设列表后的间距
            Spacer(modifier = Modifier.height(16.dp))
        } else if (isDynamicColorSupported && themeSettings != null && dynamicColor) {
            // 在自适应显示说明文本（当自适应开启时）
            Text(
                text = "关闭自适应颜色后可选择预设主题",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // When adaptive colour is on, the hint replaces the swatches and gets the same 16dp
            // gap below, so the cache row keeps its spacing.
            Spacer(modifier = Modifier.height(16.dp))
        } else {
            // Reached on Android 12+ while themeSettings is still null: neither the swatches nor
            // the hint appear until the stored choice is known.
            Spacer(modifier = Modifier.height(16.dp))
        }
        
        // 缓存管理
        ListItem(
            headlineContent = { Text("缓存管理") },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onCacheClick),
            supportingContent = { Text("清理本地缓存") },
            leadingContent = { Icon(Icons.Outlined.CleaningServices, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 检查更新
        ListItem(
            headlineContent = { Text("检查更新") },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onUpdateCheckClick),
            supportingContent = { Text("版本信息与更新通道") },
            leadingContent = { Icon(Icons.Outlined.SystemUpdate, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 关于
        ListItem(
            headlineContent = { Text("关于") },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onAboutClick),
            leadingContent = { Icon(Icons.Outlined.Info, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
        // A larger gap separates the destructive logout button from the navigation rows above.
        Spacer(modifier = Modifier.height(24.dp))
        // 仅在已登录时显示按钮，点击后清除 token
        if (isLoggedIn) {
            // updateToken(null) runs before onLogoutClick, matching the documented contract that
            // the callback fires after the token is cleared. The button itself disappears once
            // tokenFlow emits a blank or null value.
            Button(
                onClick = {
                    tokenProvider.updateToken(null)
                    onLogoutClick()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Text("退出登录", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * A read-only text field shows the current theme label and opens a menu of every ThemeOption.
 * Picking an entry reports it through onOptionSelected and closes the menu. The displayed value
 * still follows selectedOption from the caller, not the click.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ThemeDropdownField(
    selectedOption: ThemeOption,
    enabled: Boolean,
    onOptionSelected: (ThemeOption) -> Unit,
    modifier: Modifier = Modifier
) {
    // Open/closed state is local to this field and is not saved across configuration changes,
    // since it uses remember rather than rememberSaveable.
    var expanded by remember { mutableStateOf(false) }
    // The menu lists options in enum declaration order.
    val options = remember { ThemeOption.entries.toTypedArray() }
    val selectedLabel = selectedOption.displayLabel()

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier
    ) {
        // onValueChange is a no-op and readOnly is true, so the text can change only through
        // selectedOption. menuAnchor positions the menu against this field.
        TextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier.menuAnchor(),
            enabled = enabled,
            readOnly = true,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            colors = ExposedDropdownMenuDefaults.textFieldColors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                disabledContainerColor = Color.Transparent,
                disabledIndicatorColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f),
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
            )
        )
        // Tapping outside the menu closes it without calling onOptionSelected.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Only the option equal to selectedOption gets the check mark, so at most one entry is
            // marked.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.displayLabel()) },
                    onClick = {
                        onOptionSelected(option)
                        expanded = false
                    },
                    trailingIcon = if (option == selectedOption) {
                        { Icon(Icons.Filled.Check, contentDescription = null) }
                    } else {
                        null
                    }
                )
            }
        }
    }
}

/**
 * Maps each theme option to the Chinese label shown in the field and the menu. Because this is an
 * exhaustive when expression over the enum, adding a ThemeOption entry will not compile until it
 * gets a label here.
 */
private fun ThemeOption.displayLabel(): String = when (this) {
    ThemeOption.Dark -> "暗色"
    ThemeOption.Light -> "亮色"
    ThemeOption.System -> "跟随系统"
}
