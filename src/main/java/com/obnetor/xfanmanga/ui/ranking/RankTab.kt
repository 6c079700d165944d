/*
 * Three ranking periods, each with the Chinese label shown on its tab.
 */
package com.obnetor.xfanmanga.ui.ranking

/**
 * 排行榜Tab类型
 */
enum class RankTab(val title: String) {
    Daily("日榜"),
    Weekly("周榜"),
    Monthly("月榜")
}
