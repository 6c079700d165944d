package com.obnetor.xfanmanga.ui.manga

class TagSectionItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
