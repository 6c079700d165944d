package com.obnetor.xfanmanga.ui.mine

/**
 * One manga of a "my likes"/"my favourites" list.
 */
data class ActiveItem(
    val documentId: String,
    val title: String,
    val cover: String?,
)
