package com.obnetor.xfanmanga.data.rating

import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.RatingService
import com.obnetor.xfanmanga.data.network.dto.SubmitRatingRequest
import com.obnetor.xfanmanga.data.network.safeNetworkCall
import retrofit2.HttpException

/**
 * 评分仓库：读取与提交当前用户对某漫画的评分（1..10，需要登录）。
 */
class RatingRepository(
    private val ratingService: RatingService
) {
    /**
     * 当前用户的评分；null 表示尚未评分。
     */
    suspend fun getUserRating(mangaDocumentId: String): NetworkResult<Int?> =
        safeNetworkCall {
            val response = ratingService.getUserRating(mangaDocumentId)
            if (!response.isSuccessful) throw HttpException(response)
            // 204 No Content (or an empty body) means the user has not rated this manga.
            response.body()?.score
        }

    /**
     * 提交评分（覆盖旧评分），返回服务器保存的分数。
     */
    suspend fun submitRating(mangaDocumentId: String, score: Int): NetworkResult<Int> =
        safeNetworkCall {
            ratingService.submitRating(
                SubmitRatingRequest(mangaDocumentId = mangaDocumentId, score = score)
            ).score
        }
}
