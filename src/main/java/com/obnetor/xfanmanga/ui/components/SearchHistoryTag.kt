package com.obnetor.xfanmanga.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.obnetor.xfanmanga.ui.theme.XfanmangaTheme

@Composable
fun SearchHistoryTag(
    modifier: Modifier = Modifier,
    query: String,
    onSelect: (String) -> Unit,
    onRemove: ((String) -> Unit)? = null,
) {
    // Slide offsets are fractions of the chip's own width. Entering starts a quarter width to the
    // right, and exiting ends a quarter width to the left, so the chip moves one way through both.
    // Scale runs between 0.9 and 1 on both sides.
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(animationSpec = tween(200)) +
                slideInHorizontally(
                    animationSpec = tween(300),
                    initialOffsetX = { it / 4 }
                ) +
                scaleIn(
                    animationSpec = tween(200),
                    initialScale = 0.9f
                ),
        exit = fadeOut(animationSpec = tween(150)) +
                slideOutHorizontally(
                    animationSpec = tween(200),
                    targetOffsetX = { -it / 4 }
                ) +
                scaleOut(
                    animationSpec = tween(150),
                    targetScale = 0.9f
                )
    ) {
        // The caller's modifier goes on the chip itself, not the animated wrapper. Size and
        // padding from the caller therefore apply to the visible chip.
        AssistChip(
            onClick = { onSelect(query) },
            label = {
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(animationSpec = tween(250, delayMillis = 100)),
                    exit = fadeOut(animationSpec = tween(100))
                ) {
                    Text(text = query)
                }
            },
            modifier = modifier,
            // 有 onRemove 时在标签尾部给出单条删除按钮
            trailingIcon = onRemove?.let { remove ->
                {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "删除",
                        modifier = Modifier
                            .size(AssistChipDefaults.IconSize)
                            .clickable { remove(query) }
                    )
                }
            },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                labelColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
    }
}

/**
 * 搜索历史容器组件
 * 最外层以渐变入场/退场；有记录时显示顶部操作区和标签列表，否则显示空状态。
 * onRemove 不为空时，每个标签带单条删除按钮。
 */
@Composable
fun SearchHistoryContainer(
    modifier: Modifier = Modifier,
    recents: List<String>,
    onSelect: (String) -> Unit,
    onClearAll: () -> Unit,
    onRemove: ((String) -> Unit)? = null,
) {
    // 容器层级动画
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(animationSpec = tween(300)),
        exit = fadeOut(animationSpec = tween(200)),
    ) {
        // An empty list shows the placeholder icon and prompt instead of the clear button and
        // tags. The clear-all action is only offered when there is something to clear.
        if (recents.isEmpty()) {
            // 空状态组件
            Column(
                modifier = modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The content description lets screen readers announce the icon in the empty
                // state.
                Icon(
                    imageVector = Icons.Default.History,
                    contentDescription = "搜索历史",
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "开始搜索你想看的作品吧",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // 顶部操作区（清空全部）
            Column(
                modifier = modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // The clear button slides in from an eighth of its width on the left. It has no
                // exit spec, so it uses the default exit transition.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(animationSpec = tween(300)) +
                            slideInHorizontally(
                                animationSpec = tween(400),
                                initialOffsetX = { -it / 8 }
                            ),
                ) {
                    // This triggers onClearAll directly. Emptying the list is up to the caller,
                    // which then passes an empty recents list to switch to the placeholder.
                    AssistChip(
                        onClick = onClearAll,
                        label = { Text(text = "清空全部") },
                        // Lined up with the tags below, which sit 16.dp in from the edge.
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }

                // 内容层：历史标签
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each tag's fade, scale and slide share one delay of index * 60 + 100 ms, so
                    // tags appear in list order. Index 0 waits 100 ms, index 7 (the last in the
                    // eight-item preview) waits 520 ms. The delay grows with list length and has
                    // no cap.
                    recents.forEachIndexed { index, query ->
                        // 为每个标签添加出现动画，增加延迟效果
                        AnimatedVisibility(
                            visible = true,
                            enter = fadeIn(
                                animationSpec = tween(
                                    250,
                                    delayMillis = index * 60 + 100
                                )
                            ) +
                                    scaleIn(
                                        animationSpec = tween(
                                            250,
                                            delayMillis = index * 60 + 100
                                        ),
                                        initialScale = 0.7f
                                    ) +
                                    slideInVertically(
                                        animationSpec = tween(
                                            250,
                                            delayMillis = index * 60 + 100
                                        ),
                                        initialOffsetY = { it / 4 }
                                    )
                        ) {
                            // The caller's modifier is not passed on, so each tag gets the default
                            // Modifier.
                            SearchHistoryTag(
                                query = query,
                                onSelect = onSelect,
                                onRemove = onRemove
                            )
                        }
                    }
                }
            }
        }
    }
}

// ===== Previews =====
@Preview(name = "HistoryTags - Mixed", showBackground = true)
@Preview(
    name = "HistoryTags - Mixed (Dark)",
    showBackground = true,
    uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun SearchHistoryTagPreview() {
    XfanmangaTheme {
        // This previews one tag outside the container, with no surrounding layout.
        SearchHistoryTag(query = "海贼王", onSelect = {})
    }
}

@Preview(name = "HistoryTags - TwoRows", showBackground = true)
@Preview(
    name = "HistoryTags - TwoRows (Dark)",
    showBackground = true,
    uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun SearchHistoryContainerPreview() {
    XfanmangaTheme {
        // Eight titles of different lengths make the tags wrap onto more than one row.
        SearchHistoryContainer(
            recents = listOf(
                "哆啦A梦",
                "海贼王",
                "火影忍者",
                "龙珠",
                "死神",
                "猎人",
                "银魂",
                "七大罪"
            ),
            onSelect = {},
            onClearAll = {}
        )
    }
}

@Preview(name = "HistoryTags - Empty", showBackground = true)
@Preview(
    name = "HistoryTags - Empty (Dark)",
    showBackground = true,
    uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun SearchHistoryContainerEmptyPreview() {
    XfanmangaTheme {
        // An empty list shows the placeholder branch.
        SearchHistoryContainer(
            recents = emptyList(),
            onSelect = {},
            onClearAll = {}
        )
    }
}
