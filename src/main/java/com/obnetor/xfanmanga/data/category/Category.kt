/*
 * Holds a category's name with optional numeric and document ids.
 */
package com.obnetor.xfanmanga.data.category

data class Category(val id: Int?, val documentId: String?, val name: String)
