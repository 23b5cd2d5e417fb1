/*
 * Wraps a channel switch as a no-argument function. The channel and the shared Compose states are
 * captured when the object is built, and they reach commitChannelSwitchDirect only when the object
 * is invoked, so it can be passed wherever a plain click callback is expected.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableState
import com.example.data.LiveChannel

internal class ChannelSwitchAction(
    private val channel: LiveChannel,
    private val onChannelSelect: (LiveChannel) -> Unit,
    private val hudChannel: MutableState<LiveChannel?>,
    private val channelSwitchHudVisible: MutableState<Boolean>,
    private val isChannelDrawerVisible: MutableState<Boolean>,
    private val isControlsVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        commitChannelSwitchDirect(
            selected = channel,
            onChannelSelect = onChannelSelect,
            hudChannel = hudChannel,
            channelSwitchHudVisible = channelSwitchHudVisible,
            isChannelDrawerVisible = isChannelDrawerVisible,
            isControlsVisible = isControlsVisible
        )
    }
}
