package com.obnetor.xfanmanga.ui.home

import com.obnetor.xfanmanga.data.manga.Manga

private class PopularItemContentType(
    private val items: List<Manga>,
) : (Int) -> Any? {
    /**
     * Every item gets the same null content type; indexing still throws when index is outside
     * items.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
