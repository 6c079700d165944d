/*
 * Strapi page metadata; each field stays null when the JSON omits it.
 */
package com.obnetor.xfanmanga.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StrapiPagination(
    val page: Int? = null,
    val pageSize: Int? = null,
    val pageCount: Int? = null,
    val total: Int? = null
)
