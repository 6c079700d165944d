/*
 * Three popularity periods as enum constants, with ordinals 0, 1 and 2.
 */
package com.obnetor.xfanmanga.ui.home

enum class PopularityBlock {
    Daily,
    Weekly,
    Monthly,
}
