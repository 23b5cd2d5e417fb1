/*
 * Adds one live TV card to a lazy list for each live-TV entry in an AI message. Each entry is
 * matched against the current channel list through the matcher, and blank card fields are filled
 * from the matched channel. Clicking a card plays the matched channel, or a channel built from the
 * card's own data when nothing matched.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.data.AiMessage
import com.example.data.LiveChannel
import com.example.data.SwapnoAiChannelMatcher
import com.almerix.tv.components.TvMediaCard
import com.almerix.tv.focus.TvTokens

internal class AiLiveTvRow(
    private val msg: AiMessage,
    private val onPlayChannel: (LiveChannel) -> Unit,
    private val allChannelsState: State<List<LiveChannel>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(msg.liveTvCards.size) { idx ->
            val c = msg.liveTvCards[idx]
            // The state is read inside the item lambda, so each card picks up the latest channel
            // list when it recomposes.
            val allChannels = allChannelsState.value
            val mappedChannelId = c.id
            val mappedChannelName = c.channelName
            val bestChannel = SwapnoAiChannelMatcher.findBestChannelMatch(
                allChannels,
                mappedChannelId,
                mappedChannelName,
            )
            // The card's own logo is used unless it is blank; then the matched channel's logo is
            // used, or an empty string when there is no match.
            val mappedLogo = if (c.logoUrl.isBlank()) bestChannel?.logoUrl ?: "" else c.logoUrl
            val mappedName = bestChannel?.name ?: c.channelName

            // scheduleTime z karty AI, a gdy pusty, currentProgram dopasowanego kanału
            val currentProgram = bestChannel?.currentProgram
            val mappedProgram = when {
                c.scheduleTime.isNotBlank() -> c.scheduleTime
                !currentProgram.isNullOrBlank() -> currentProgram
                else -> "LIVE Channel"
            }
            // With no match, onClick builds a fallback channel whose id falls back to the card's
            // channel name when blank: an id of "" with the name "News 1" gives the id "News 1".
            TvMediaCard(
                mappedName,
                mappedProgram,
                mappedLogo,
                badgeText = "LIVE",
                isLogo = true,
                onClick = {
                    val ch = bestChannel ?: LiveChannel(
                        id = c.id.ifBlank { mappedChannelName },
                        name = mappedChannelName,
                        dominantColor = TvTokens.PrimaryRed,
                        category = "Live TV",
                        country = "Global",
                        language = "EN",
                        currentProgram = c.scheduleTime.ifBlank { "Live Broadcast" },
                        description = mappedChannelName,
                        startTime = c.scheduleTime,
                        progress = 0.5f,
                        streamUrl = c.streamUrl,
                        logoUrl = mappedLogo,
                    )
                    onPlayChannel(ch)
                },
            )
        }
    }
}
