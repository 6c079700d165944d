package com.obnetor.xfanmanga.data.useractive

import com.obnetor.xfanmanga.data.network.UserActiveService
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.dto.SubmitUserActiveRequest
import com.obnetor.xfanmanga.data.network.safeNetworkCall

/**
 * Repository for user-active actions.
 */
class UserActiveRepository(
    private val service: UserActiveService
) {
    /**
     * Both fields are nullable because the submit response may omit either value.
     */
    data class SubmitResult(val active: Boolean?, val count: Int?)

    /** Get user-active count for a manga. */
    suspend fun getCount(mangaId: String, category: String): NetworkResult<Int> =
        safeNetworkCall {
            /**
             * The raw response body is parsed by hand, and any failure, including a parse error,
             * is turned into a NetworkResult by safeNetworkCall.
             */
            parseCount(service.getUserActive(mangaId, category).string())
        }

    /** Get current user's active state for a manga. */
    suspend fun getActive(mangaId: String, category: String): NetworkResult<Boolean> =
        safeNetworkCall {
            // This call takes category first and mangaId second, the reverse of getUserActive.
            parseActive(service.getMyActiveForManga(category, mangaId).string())
        }

    /**
     * Submit a user-active action for a manga.
     */
    suspend fun submit(
        mangaId: String,
        category: String,
        action: String = "toggle"
    ): NetworkResult<SubmitResult> =
        safeNetworkCall {
            parseSubmit(service.submitUserActive(
                SubmitUserActiveRequest(
                    documentId = mangaId,
                    category = category,
                    action = action
                )
            ).string())
        }

    /** 当前登录用户在该分类下的列表。 */
    suspend fun getMyActivesList(category: String): NetworkResult<List<ActiveMangaItem>> =
        safeNetworkCall {
            parseActiveMangaList(service.getMyActives(category).string())
        }

    data class ActiveMangaItem(val documentId: String, val name: String, val cover: String?)
}
