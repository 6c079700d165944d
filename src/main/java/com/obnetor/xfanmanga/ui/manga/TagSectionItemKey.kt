package com.obnetor.xfanmanga.ui.manga

class TagSectionItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
