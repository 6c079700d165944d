package com.obnetor.xfanmanga.ui.manga

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * 标签页：列出带有 tag 的全部漫画。标题和返回箭头在顶部栏；加载失败时可重试或返回（onBack）。
 */
@Composable
fun TagMangaScreen(
    viewModel: TagMangaViewModel,
    tag: String,
    onBack: () -> Unit,
    onMangaClick: (Manga) -> Unit,
) {
    // 只有这里触发加载；换标签时重新加载
    LaunchedEffect(tag) { viewModel.loadMangasByTag(tag) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    when (val s = uiState) {
        is TagMangaUiState.Loading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        is TagMangaUiState.Error -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = s.message,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(onClick = onBack) { Text("返回") }
                    Button(onClick = { viewModel.loadMangasByTag(tag) }) { Text("重试") }
                }
            }
        }

        is TagMangaUiState.Success -> {
            if (s.mangas.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("「$tag」下暂无作品", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                MangaGrid(
                    items = s.mangas,
                    modifier = Modifier.fillMaxSize(),
                    onClick = onMangaClick
                )
            }
        }
    }
}
