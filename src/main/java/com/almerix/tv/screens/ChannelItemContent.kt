package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.LiveChannel
import com.almerix.tv.components.TvMediaCard

// Renders one live channel card in the search results.
class ChannelItemContent(
    private val items: List<Any?>,
    private val onChannelClick: (LiveChannel) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$dirty`: Int = `$changed`
        // This uses the same change bits as the search chips: 0x6 for the scope and 0x30 for the
        // index.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$changed` or if (`$composer`.changed(`$this$items`))
                4
            else
                2
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        if (`$dirty` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every item must be a LiveChannel, or this cast throws.
            val channel = items[index] as LiveChannel
            `$composer`.startReplaceGroup(-212452375)
            sourceInformation(`$composer`, "C*503@20984L22,497@20718L310:TvPlayTubeAndSearchScreens.kt#b4tiw6")
            // The action is remembered per callback and channel, so a different channel at the
            // same index gets a new action.
            TvMediaCard(channel.name, channel.category, channel.logoUrl, label = "LIVE", isLive = true, onClick = remember(onChannelClick, channel) {
                ChannelClickAction(onChannelClick, channel)
            })
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
