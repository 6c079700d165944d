/*
 * Decoded user rating with a required integer score and two optional manga identifiers that
 * default to null.
 */
package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserRatingResponse(
    val score: Int,
    val mangaId: String? = null,
    val mangaDocumentId: String? = null
)
