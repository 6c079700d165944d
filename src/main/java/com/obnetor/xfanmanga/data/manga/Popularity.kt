/*
 * Holds daily, weekly and monthly popularity values, each possibly absent.
 */
package com.obnetor.xfanmanga.data.manga

data class Popularity(
    val daily: Int?,
    val weekly: Int?,
    val monthly: Int?
)
