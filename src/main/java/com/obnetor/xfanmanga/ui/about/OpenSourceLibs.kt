/*
 * Credits the open-source libraries the app uses as a fixed, read-only list of OpenSource entries.
 * Each entry pairs a display name with a project link and a license identifier string.
 */
package com.obnetor.xfanmanga.ui.about

/**
 * listOf returns a read-only List, so the entries keep the order written here and cannot be added
 * through this reference. Every entry currently carries the "Apache-2.0" identifier.
 */
val OPEN_SOURCE_ITEMS = listOf(
    OpenSource("Jetpack Compose (AndroidX)", "https://developer.android.com/jetpack/compose", "Apache-2.0"),
    OpenSource("Material3 (AndroidX)", "https://m3.material.io", "Apache-2.0"),
    OpenSource("Retrofit", "https://square.github.io/retrofit/", "Apache-2.0"),
    OpenSource("OkHttp", "https://square.github.io/okhttp/", "Apache-2.0"),
    OpenSource("kotlinx.serialization", "https://github.com/Kotlin/kotlinx.serialization", "Apache-2.0"),
    OpenSource("Retrofit Kotlinx Serialization Converter", "https://github.com/JakeWharton/retrofit2-kotlinx-serialization-converter", "Apache-2.0"),
    OpenSource("Coil (Compose)", "https://coil-kt.github.io/coil/compose/", "Apache-2.0"),
    OpenSource("Subsampling Scale Image View", "https://github.com/davemorrissey/subsampling-scale-image-view", "Apache-2.0"),
    OpenSource("AppAuth (OIDC)", "https://appauth.io/", "Apache-2.0"),
    OpenSource("Kotlin Coroutines", "https://kotlinlang.org/docs/coroutines-overview.html", "Apache-2.0")
)
