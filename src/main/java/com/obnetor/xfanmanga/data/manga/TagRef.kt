/*
 * Refers to a tag by document ID and name, both nullable.
 */
package com.obnetor.xfanmanga.data.manga

data class TagRef(
    val documentId: String?,
    val name: String?
)
