/*
 * Holds a category name; a missing name key decodes to null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryAttributes(
    val name: String? = null,
)
