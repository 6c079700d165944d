/*
 * Holds one page's number and image URL as an immutable value.
 */
package com.obnetor.xfanmanga.data.chapter

data class Page(
    val pageNo: Int,
    val imageUrl: String
)
