/*
 * Carries the same three nullable, null-defaulted fields as TagBrief, decoded through
 * kotlinx.serialization.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TagNode(
    val id: Int? = null,
    val documentId: String? = null,
    val name: String? = null,
)
