/*
 * Holds one chapter's title with an optional document ID and page count.
 */
package com.obnetor.xfanmanga.data.manga

data class Chapter(val documentId: String?, val title: String, val pagesCount: Int?)
