/*
 * No-argument callback that passes its captured channel, together with the sports channel strip,
 * to the watch handler.
 */
package com.almerix.tv.screens

import com.example.data.LiveChannel

internal class WatchMatchAction(private val onWatchMatch: (LiveChannel, List<LiveChannel>) -> Unit, private val ch: LiveChannel, private val sportsChannelsStrip: List<LiveChannel>) :
    () -> Unit {
    override operator fun invoke() {
        onWatchMatch(ch, sportsChannelsStrip)
    }
}
