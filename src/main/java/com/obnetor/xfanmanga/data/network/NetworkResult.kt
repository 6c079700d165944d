/*
 * Models a request as loading, success carrying data, or failure carrying a NetworkException.
 */
package com.obnetor.xfanmanga.data.network

sealed class NetworkResult<out T> {
    /**
     * Loading and Error use Nothing, so with out T they fit any NetworkResult<T>.
     */
    data object Loading : NetworkResult<Nothing>()
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val exception: NetworkException) : NetworkResult<Nothing>()
}
