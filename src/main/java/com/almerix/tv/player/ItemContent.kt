/*
 * Renders one row of a lazy channel list. It looks up the channel at the given index and works out
 * whether that channel is highlighted. It then builds a remembered ChannelSwitchAction that shares
 * the selection callback and the mutable HUD, drawer and controls states, and passes it to the
 * card as its click handler.
 */
package com.almerix.tv.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.LiveChannel
import com.almerix.tv.components.TvChannelCard

class ItemContent(
    private val items: List<LiveChannel>,
    private val currentChannel: LiveChannel?,
    private val hudChannelState: MutableState<LiveChannel?>,
    private val onChannelSelect: (LiveChannel) -> Unit,
    private val channelSwitchHudVisibleState: MutableState<Boolean>,
    private val isChannelDrawerVisibleState: MutableState<Boolean>,
    private val isControlsVisibleState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The current channel wins; the HUD channel counts only when the current channel is null.
        // For example, with current id 5 and HUD id 7, only the item with id 5 is selected.
        val isSelected = item.id == (currentChannel?.id ?: hudChannelState.value?.id)
        // The action is rebuilt only when one of these three keys changes; the other states are
        // captured when it is first built.
        val onSelect = remember(
            hudChannelState,
            onChannelSelect,
            item,
        ) {
            ChannelSwitchAction(
                channel = item,
                onChannelSelect = onChannelSelect,
                hudChannel = hudChannelState,
                channelSwitchHudVisible = channelSwitchHudVisibleState,
                isChannelDrawerVisible = isChannelDrawerVisibleState,
                isControlsVisible = isControlsVisibleState,
            )
        }
        TvChannelCard(
            channel = item,
            isSelected = isSelected,
            onClick = onSelect,
        )
    }
}
