/*
 * Lists the bottom tabs in order, with each tab's label and its icons for the unselected and
 * selected states.
 */
package com.obnetor.xfanmanga

enum class MainTab(
    val title: String,
    val defaultIconRes: Int,
    val selectedIconRes: Int,
) {
    Home("首页", R.drawable.house_regular_full, R.drawable.house_solid_full),
    Category("分类", R.drawable.chess_rook_regular_full, R.drawable.chess_rook_solid_full),
    /**
     * Search uses the same drawable for both states.
     */
    Search("搜索", R.drawable.mudedi, R.drawable.mudedi),
    Ranking("排行榜", R.drawable.bangdan, R.drawable.ranking_star_solid_full),
    Mine("我的", R.drawable.circle_user_regular_full, R.drawable.circle_user_solid_full),
}
