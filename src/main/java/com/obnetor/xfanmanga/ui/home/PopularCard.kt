/*
 * Draws a manga card: a cover image loaded asynchronously through Coil, above a one-line title, in
 * a 120dp column that is clickable as a whole. The manga shown is looked up in allItems by index,
 * and item is used when that lookup fails.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.obnetor.xfanmanga.data.manga.Manga

/**
 * Renders one fixed-width card for item, the manga at index of allItems; onClick opens it.
 */
@Composable
internal fun PopularCard(
    item: Manga,
    allItems: List<Manga>,
    index: Int,
    onClick: () -> Unit,
) {
    // When index is in range, allItems[index] is shown, not item. When it is negative or past the
    // end, item is shown instead; for example, index 5 with three items falls back to item.
    val manga = allItems.getOrElse(index) { item }
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .width(120.dp)
            .clickable(onClick = onClick),
    ) {
        // Loads cover when it is non-null, otherwise poster. The image is cropped to fill 160dp,
        // and the surfaceVariant background shows inside the rounded clip wherever no image is
        // drawn.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(manga.cover ?: manga.poster)
                .crossfade(true)
                .build(),
            contentDescription = manga.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        // The title is capped at one ellipsized line, so the card's height stays the same however
        // long the title is.
        Text(
            text = manga.title,
            modifier = Modifier.padding(top = 6.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
