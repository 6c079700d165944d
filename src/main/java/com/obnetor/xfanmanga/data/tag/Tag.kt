/*
 * A tag whose name is always present, while either identifier may be null.
 */
package com.obnetor.xfanmanga.data.tag

data class Tag(
    val id: Int?,
    val documentId: String?,
    val name: String
)
