/*
 * Holds an optional universal download plus a list of split downloads.
 */
package com.obnetor.xfanmanga.data.update

data class ReleaseDownloadAssets(
    val universal: ReleaseDownloadItem?,
    val splits: List<ReleaseDownloadItem>
) {
    /**
     * False only when universal is null and splits is empty.
     */
    val hasAnyAsset: Boolean
        get() = universal != null || splits.isNotEmpty()
}
