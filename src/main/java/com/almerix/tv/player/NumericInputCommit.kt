/*
 * After a fixed pause, commits a channel chosen by typed digits: whatever candidate is held once
 * the pause ends is switched to. The digit buffer and its overlay are then cleared whether or not
 * a candidate existed.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableState
import com.example.data.LiveChannel
import kotlinx.coroutines.delay

internal suspend fun commitNumericInput(
    numericCandidateChannel: MutableState<LiveChannel?>,
    onChannelSelect: (LiveChannel) -> Unit,
    hudChannel: MutableState<LiveChannel?>,
    channelSwitchHudVisible: MutableState<Boolean>,
    isChannelDrawerVisible: MutableState<Boolean>,
    isControlsVisible: MutableState<Boolean>,
    numericBuffer: MutableState<String>,
    numericOverlayVisible: MutableState<Boolean>
) {
    // delay can be cancelled, so cancelling the calling coroutine during this wait skips both the
    // switch and the reset below.
    delay(1_200L)
    // The candidate is read only after the wait, so any update made to it during the pause is the
    // one committed.
    val channel = numericCandidateChannel.value
    if (channel != null) {
        commitChannelSwitchDirect(
            selected = channel,
            onChannelSelect = onChannelSelect,
            hudChannel = hudChannel,
            channelSwitchHudVisible = channelSwitchHudVisible,
            isChannelDrawerVisible = isChannelDrawerVisible,
            isControlsVisible = isControlsVisible
        )
    }
    numericBuffer.value = ""
    numericOverlayVisible.value = false
}
