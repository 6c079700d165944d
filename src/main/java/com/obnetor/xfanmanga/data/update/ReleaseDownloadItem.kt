/*
 * Describes one downloadable file by its URL, with ABI, hash, size and note all optional.
 */
package com.obnetor.xfanmanga.data.update

data class ReleaseDownloadItem(
    val abi: String?,
    val url: String,
    val sha256: String?,
    val size: String?,
    val note: String?
)
