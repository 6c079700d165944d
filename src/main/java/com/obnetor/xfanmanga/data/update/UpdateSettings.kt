/*
 * Holds the chosen update channel, defaulting to the stable channel.
 */
package com.obnetor.xfanmanga.data.update

data class UpdateSettings(
    val channel: UpdateChannel
) {
    companion object {
        val Default = UpdateSettings(UpdateChannel.Stable)
    }
}
