/*
 * Holds one contributor's display fields; bio and act default to null.
 */
package com.obnetor.xfanmanga.ui.about

data class Contributor(
    val role: String,
    val name: String,
    val avatar: String,
    val homepage: String,
    val bio: String? = null,
    val act: String? = null
)
