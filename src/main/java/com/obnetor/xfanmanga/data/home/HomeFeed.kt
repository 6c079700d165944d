/*
 * Groups the home feed's five manga lists: recommended, recent, and daily, weekly and monthly
 * popular.
 */
package com.obnetor.xfanmanga.data.home

import com.obnetor.xfanmanga.data.manga.Manga

data class HomeFeed(
    val recommended: List<Manga>,
    val recent: List<Manga>,
    val daily: List<Manga>,
    val weekly: List<Manga>,
    val monthly: List<Manga>
)
