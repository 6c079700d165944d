/*
 * Maps an index to its item's content type via the wrapped function.
 */
package com.obnetor.xfanmanga.ui.settings

internal class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
