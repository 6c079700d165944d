/*
 * Serializable category summary whose id and name both default to null when missing.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryBrief(
    val documentId: String? = null,
    val name: String? = null,
)
