/*
 * Serializable tag record with three fields; each defaults to null, so JSON missing any of these
 * keys still decodes.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TagBrief(
    val id: Int? = null,
    val documentId: String? = null,
    val name: String? = null,
)
