/*
 * Optional home feed metadata; both fields default to null when their keys are absent from the
 * decoded input.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeedMeta(
    val generatedAt: String? = null,
    val limits: HomeFeedLimits? = null,
)
