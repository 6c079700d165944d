/*
 * Holds the app-wide token provider, HTTP client, Retrofit and Room database, and exposes them to
 * composables through a composition local that throws if read outside a provider.
 */
package com.obnetor.xfanmanga

import androidx.compose.runtime.staticCompositionLocalOf
import com.obnetor.xfanmanga.data.local.AppDatabase
import com.obnetor.xfanmanga.data.network.DataStoreTokenProvider
import okhttp3.OkHttpClient
import retrofit2.Retrofit

data class AppDependencies(
    val tokenProvider: DataStoreTokenProvider,
    val okHttpClient: OkHttpClient,
    val retrofit: Retrofit,
    val database: AppDatabase,
)

val LocalAppDependencies = staticCompositionLocalOf<AppDependencies> {
    error("AppDependencies not provided")
}
