/*
 * Sort choices, each pairing a display label with a field:direction query string.
 */
package com.obnetor.xfanmanga.ui.category

enum class SortOption(val label: String, val param: String) {
    Default("默认排序", "id:desc"),
    RatingCount("评分热度", "ratingCount:desc"),
    UpdatedAt("最近更新", "updatedAt:desc"),
    CreatedAt("最新上架", "createdAt:desc"),
}
