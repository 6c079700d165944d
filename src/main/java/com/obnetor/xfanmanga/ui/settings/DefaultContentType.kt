package com.obnetor.xfanmanga.ui.settings

internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Always returns null. Used as the accent swatches' content type: every swatch shares the
     * default type.
     */
    override fun invoke(it: Any?): Any? = null
}
