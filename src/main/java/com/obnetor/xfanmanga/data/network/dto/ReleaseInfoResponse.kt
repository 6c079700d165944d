/*
 * Holds decoded release info entries plus optional raw JSON metadata.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let decoding succeed when the data or meta key is absent.
 */
@Serializable
data class ReleaseInfoResponse(
    val data: List<ReleaseInfoDto> = emptyList(),
    val meta: JsonObject? = null,
)
