/*
 * Holds daily, weekly and monthly counts decoded by kotlinx.serialization; any absent field
 * becomes null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PopularityNode(
    val daily: Int? = null,
    val weekly: Int? = null,
    val monthly: Int? = null,
)
