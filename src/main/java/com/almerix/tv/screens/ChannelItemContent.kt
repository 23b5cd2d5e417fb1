/*
 * Draws one live channel card, reading the channel at the given index from the shared items list
 * and giving the card a remembered click action.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.LiveChannel
import com.almerix.tv.components.TvMediaCard

// Renders one live channel card in the search results.
class ChannelItemContent(
    private val items: List<Any?>,
    private val onChannelClick: (LiveChannel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached here must be a LiveChannel, or this cast throws.
        val channel = items[index] as LiveChannel
        // Keyed on callback and channel, so the click action is rebuilt only when either changes.
        TvMediaCard(channel.name, channel.category, channel.logoUrl, label = "LIVE", isLive = true, onClick = remember(onChannelClick, channel) {
            ChannelClickAction(onChannelClick, channel)
        })
    }
}
