/*
 * The cast throws ClassCastException when receiver is not a MainActivity.
 */
package com.belbenix.lpvision

/** Function reference to MainActivity.playChannel. */
private class PlayChannelFunction(private val receiver: Any)
    : Function1<LiveStream, Unit> {
    override fun invoke(channel: LiveStream) =
        (receiver as MainActivity).playChannel(channel)
}
