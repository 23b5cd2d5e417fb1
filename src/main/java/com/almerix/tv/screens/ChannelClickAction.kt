package com.almerix.tv.screens

import com.example.data.LiveChannel

/**
 * Binds one channel to the callback, so the click handler can be passed on without arguments.
 */
internal class ChannelClickAction(
    private val onChannelClick: (LiveChannel) -> Unit,
    private val channel: LiveChannel
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
