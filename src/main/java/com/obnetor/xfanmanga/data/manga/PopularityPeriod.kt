/*
 * Pairs each popularity period with the lowercase string kept in param.
 */
package com.obnetor.xfanmanga.data.manga

enum class PopularityPeriod(val param: String) {
    Daily("daily"),
    Weekly("weekly"),
    Monthly("monthly")
}
