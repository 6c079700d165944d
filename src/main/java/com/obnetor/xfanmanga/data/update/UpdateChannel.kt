/*
 * Enumerates the two update channels, with Stable declared before Beta.
 */
package com.obnetor.xfanmanga.data.update

enum class UpdateChannel {
    Stable,
    Beta
}
