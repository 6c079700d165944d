/*
 * Holds a decoded app version response, keeping the untyped metadata as raw JSON.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both fields have defaults, so a body missing either one still decodes.
 */
@Serializable
data class AppVersionResponse(
    val data: List<AppVersionDto> = emptyList(),
    val meta: JsonObject? = null,
)
