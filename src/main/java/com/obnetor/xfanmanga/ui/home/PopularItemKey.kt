package com.obnetor.xfanmanga.ui.home

import com.obnetor.xfanmanga.data.manga.Manga

private class PopularItemKey(
    private val key: (Int, Manga) -> Any,
    private val items: List<Manga>,
) : (Int) -> Any {
    /**
     * The key is computed from both the position and the manga found there; index must lie within
     * items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
