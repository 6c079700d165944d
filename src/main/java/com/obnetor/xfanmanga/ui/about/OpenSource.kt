package com.obnetor.xfanmanga.ui.about

/** 开源库数据 */
data class OpenSource(val name: String, val url: String, val license: String)
