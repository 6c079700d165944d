/*
 * Holds manga fields decoded by kotlinx.serialization; each is nullable and defaults to null when
 * the JSON omits it.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MangaAttributes(
    val name: String? = null,
    val pinyinName: String? = null,
    val cover: String? = null,
    val poster: String? = null,
    val summary: String? = null,
    val lockStatus: String? = null
)
