package com.obnetor.xfanmanga.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.obnetor.xfanmanga.data.local.AppDatabase

/**
 * 浏览历史：按最近阅读排序（由仓库给出的顺序），每条显示漫画名、章节名与读到的页数。
 *
 * @param db 用于读取该章节已缓存的第一页作为缩略图。
 * @param onReadNow 从保存的页继续阅读；章节页数未知时该按钮不可用。
 * @param onDelete 删除单条记录。
 * @param onClearAll 清空全部记录（先确认）。
 */
@Composable
fun HistoryScreen(
    state: HistoryState,
    db: AppDatabase,
    onReadNow: (HistoryItem) -> Unit,
    onDelete: (HistoryItem) -> Unit,
    onClearAll: () -> Unit,
) {
    var confirmClear by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "共 ${state.items.size} 条记录",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { confirmClear = true }, enabled = state.items.isNotEmpty()) {
                Text("清空")
            }
        }
        state.error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        Box(modifier = Modifier.fillMaxSize()) {
            when {
                state.loading && state.items.isEmpty() ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                state.items.isEmpty() ->
                    Text(
                        text = "暂无浏览记录",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(state.items, key = { it.mangaDocumentId }) { item ->
                        HistoryRow(item = item, db = db, onReadNow = onReadNow, onDelete = onDelete)
                    }
                }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("清空浏览历史") },
            text = { Text("确定清空全部浏览记录吗？") },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClearAll() }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("取消") }
            }
        )
    }
}

@Composable
private fun HistoryRow(
    item: HistoryItem,
    db: AppDatabase,
    onReadNow: (HistoryItem) -> Unit,
    onDelete: (HistoryItem) -> Unit,
) {
    // The cached first page of the chapter, if the reader stored one, serves as the thumbnail.
    val thumbnail by produceState<String?>(initialValue = null, item.chapterDocumentId) {
        value = runCatching { db.chapterDao().getFirstPageForChapter(item.chapterDocumentId)?.imageUrl }.getOrNull()
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 64.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                if (!thumbnail.isNullOrBlank()) {
                    AsyncImage(
                        model = thumbnail,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.mangaTitle?.takeIf { it.isNotBlank() } ?: "未知漫画",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = item.chapterTitle?.takeIf { it.isNotBlank() } ?: "未知章节",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // lastPageIndex is 0-based; the page shown to the user is 1-based.
                val page = item.lastPageIndex + 1
                Text(
                    text = item.pagesCount?.let { "读到第 $page / $it 页" } ?: "读到第 $page 页",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            FilledTonalButton(onClick = { onReadNow(item) }, enabled = item.pagesCount != null) {
                Text("继续阅读")
            }
            IconButton(onClick = { onDelete(item) }) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除")
            }
        }
    }
}
