package com.obnetor.xfanmanga.ui.settings

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Always returns null, so no item gets a key of its own.
     */
    override fun invoke(it: Any?): Any? = null
}
