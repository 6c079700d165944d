package com.obnetor.xfanmanga.ui.ranking

/**
 * 排行榜漫画数据类
 */
data class RankingMangaItem(
    val id: String,           // 唯一标识符
    val title: String,        // 漫画标题
    val coverUrl: String,     // 封面图url
    val category: String,     // 漫画分类
    val description: String,  // 漫画简介
    val rank: Int,            // 排行序号
    val trending: Boolean = false // 是否上升趋势
)
