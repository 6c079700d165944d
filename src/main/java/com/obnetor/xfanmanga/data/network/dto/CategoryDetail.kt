/*
 * Serializable fuller category record; all four fields, including id and slug, are nullable and
 * default to null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDetail(
    val id: Int? = null,
    val documentId: String? = null,
    val name: String? = null,
    val slug: String? = null,
)
