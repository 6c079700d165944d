package com.obnetor.xfanmanga.data.network.dto

/** 最近更新章节列表的条目：与章节+所属漫画节点同形 */
typealias RecentChapterNode = ChapterWithMangaNode
