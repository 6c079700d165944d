package com.obnetor.xfanmanga.ui.manga

/**
 * Returns null for every item, so no item gets a distinct content type.
 */
object TagSectionContentTypeDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
