/*
 * Each constant pairs the category key sent to the user-activity API with its toolbar and list
 * titles.
 */
package com.obnetor.xfanmanga

/** 「我的点赞 / 我的收藏」共用列表：切换用户行为 API 的 category 与标题。 */
enum class UserActivesCategory(
    val apiKey: String,
    val toolbarTitle: String,
    val listTitle: String,
) {
    Likes(apiKey = "like", toolbarTitle = "我的点赞", listTitle = "喜欢"),
    Favorites(apiKey = "favourite", toolbarTitle = "我的收藏", listTitle = "收藏"),
}
