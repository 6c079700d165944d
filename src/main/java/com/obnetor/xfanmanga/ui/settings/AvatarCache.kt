/*
 * Warms Coil's memory and disk caches by enqueuing one request per non-blank URL, without waiting
 * for or reading any result.
 */
package com.obnetor.xfanmanga.ui.settings

import android.content.Context
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest

object AvatarCache {
    fun prefetch(context: Context, urls: List<String>) {
        val loader = Coil.imageLoader(context)
        // Both cache keys are the URL string itself, so a later load of exactly that string can
        // hit these entries; blank strings are dropped before any request is built.
        urls
            .filter { it.isNotBlank() }
            .forEach { url ->
                loader.enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .diskCacheKey(url)
                        .memoryCacheKey(url)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .build()
                )
            }
    }
}
