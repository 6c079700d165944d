package com.obnetor.xfanmanga.data.network

import kotlinx.serialization.Serializable

/**
 * The meta block of a Strapi response; only pagination is read, and it may be absent.
 */
@Serializable
data class StrapiMeta(
    val pagination: StrapiPagination? = null
)
