/*
 * Serializable integer limits for recent, recommended and popular, each null when omitted.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedLimits(
    val recent: Int? = null,
    val recommended: Int? = null,
    val popular: Int? = null,
)
