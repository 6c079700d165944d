/*
 * Serializable id and name pair; either field is null when missing.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AliasBrief(
    val id: Int? = null,
    val name: String? = null
)
