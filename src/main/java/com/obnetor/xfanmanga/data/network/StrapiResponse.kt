/*
 * Generic Strapi envelope: payload in data and metadata in meta, both null when absent.
 */
package com.obnetor.xfanmanga.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StrapiResponse<T>(
    val data: T? = null,
    val meta: StrapiMeta? = null
)
