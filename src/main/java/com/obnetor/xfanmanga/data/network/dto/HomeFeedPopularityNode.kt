/*
 * Serializable daily, weekly and monthly integer counts; absent keys decode as null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedPopularityNode(
    val daily: Int? = null,
    val weekly: Int? = null,
    val monthly: Int? = null,
)
