/*
 * Holds the history screen's loading flag, entries and optional error message.
 */
package com.obnetor.xfanmanga.ui.mine

data class HistoryState(
    val loading: Boolean = false,
    val items: List<HistoryItem> = emptyList(),
    val error: String? = null
)
