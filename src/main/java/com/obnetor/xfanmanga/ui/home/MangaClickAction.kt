/*
 * Binds one manga to a click callback as a no-argument function that passes that manga to the
 * callback.
 */
package com.obnetor.xfanmanga.ui.home

import com.obnetor.xfanmanga.data.manga.Manga

internal class MangaClickAction(
    private val onItemClick: (Manga) -> Unit,
    private val item: Manga,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
