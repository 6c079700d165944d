/*
 * Renders a list of Manga as a fixed-column, lazily composed grid of tappable cards, each showing
 * a cover, a bold one-line title and an optional category line. MangaGrid handles layout, spacing
 * and scroll state, and passes each item to MangaCard with the same click callback, so a tap on
 * any card reports that card's Manga to the caller.
 */
package com.obnetor.xfanmanga.ui.manga

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * columns is handed straight to GridCells.Fixed, which needs a positive count; the default gives
 * three cards per row.
 */
@Composable
fun MangaGrid(
    items: List<Manga>,
    columns: Int = 3,
    modifier: Modifier = Modifier,
    onClick: (Manga) -> Unit,
    state: LazyGridState? = null,
) {
    // A caller-supplied state lets the caller observe or drive scrolling; when it is null, a
    // remembered state keeps the position across recompositions. For example, an item with no
    // documentId, id 42, at index 3 gets the key "42#3".
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        state = state ?: rememberLazyGridState(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Key combines the best available identifier with the index to keep keys unique
        itemsIndexed(items, key = { idx, it -> "${it.documentId ?: it.id?.toString() ?: it.title}#$idx" }) { _, item ->
            MangaCard(item, onClick)
        }
    }
}

/**
 * The clickable modifier sits on the whole column, so tapping the image or either text line
 * reports this manga.
 */
@Composable
private fun MangaCard(manga: Manga, onClick: (Manga) -> Unit) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .clickable { onClick(manga) }
    ) {
        // The cover is used first and the poster second. The fixed 0.75 width-to-height box with a
        // surfaceVariant background keeps every card's image area the same size, whether or not an
        // image loads, and Crop fills that box.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(manga.cover ?: manga.poster)
                .crossfade(true)
                .build(),
            contentDescription = manga.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
        Text(
            text = manga.title,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
        // The category line is drawn only when categoryName is non-null, so such cards are one
        // line taller.
        manga.categoryName?.let { cat ->
            Text(
                text = cat,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
