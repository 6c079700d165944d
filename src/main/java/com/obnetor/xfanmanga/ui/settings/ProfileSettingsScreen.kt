/*
 * Renders a profile editor that holds no state of its own: everything shown comes from
 * ProfileSettingsState, and every edit goes out through a callback. Typing reports through
 * onNicknameChange and a preset tap reports its remote path through onAvatarChange. onSubmit asks
 * the caller to save, and onBack serves both the system back action and the cancel button. While
 * the state is loading or saving, the inputs and the save button are disabled.
 */
package com.obnetor.xfanmanga.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * 个人资料编辑：修改昵称，并从预设头像（[AvatarPresets]）中选择头像。
 *
 * 头像以预设的远程地址保存；显示时使用对应的内置图片。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileSettingsScreen(
    state: ProfileSettingsState,
    onNicknameChange: (String) -> Unit,
    onAvatarChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    // Sends the system back action to the same onBack as the cancel button for as long as this
    // screen is composed.
    BackHandler(onBack = onBack)
    // True during a load or a save. It disables the nickname field, the avatar taps and the save
    // button, but leaves cancel enabled.
    val busy = state.isLoading || state.isSaving
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (state.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // AvatarImage turns a preset's remote path into its bundled drawable, so the header
            // image matches the tile chosen in the grid below.
            AvatarImage(url = state.avatar, size = 72.dp)
            // A blank nickname shows as 未设置昵称 in the header, while the text field below stays
            // empty.
            Text(
                text = state.displayName.ifBlank { "未设置昵称" },
                style = MaterialTheme.typography.titleLarge
            )
        }
        OutlinedTextField(
            value = state.displayName,
            onValueChange = onNicknameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("昵称") },
            singleLine = true,
            enabled = !busy
        )
        Text("选择头像", style = MaterialTheme.typography.titleMedium)
        // FlowRow wraps the 56 dp tiles onto as many rows as the width needs, with 12 dp gaps both
        // ways.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A preset counts as selected only when its remotePath equals state.avatar exactly.
            // Any other URL matches no preset, so no tile is highlighted.
            AvatarPresets.PRESET_AVATARS.forEachIndexed { index, preset ->
                val isSelected = preset.remotePath == state.avatar
                // The border is drawn inside the 56 dp bounds, so a selected tile (3 dp primary
                // border) keeps the same size as an unselected one (1 dp outline).
                Image(
                    painter = painterResource(preset.drawableRes),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .border(
                            width = if (isSelected) 3.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            shape = CircleShape
                        )
                        .clickable(enabled = !busy) { onAvatarChange(preset.remotePath) }
                        .semantics {
                            // The image itself has no content description, so this label gives the
                            // 1-based position, e.g. index 0 is read as 预设头像 1.
                            contentDescription = "预设头像 ${index + 1}"
                            selected = isSelected
                        }
                )
            }
        }
        // The error and success messages are independent: if the state carries both, both lines
        // show.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        state.successMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cancel is never disabled, so the user can leave the screen during a load or a save.
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("取消") }
            Button(onClick = onSubmit, enabled = !busy, modifier = Modifier.weight(1f)) {
                if (state.isSaving) {
                    // The spinner replaces the label only while saving, when the button is also
                    // disabled; it is drawn in fixed white rather than a theme colour.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                } else {
                    Text("保存")
                }
            }
        }
    }
}
