package com.almerix.tv.screens

import androidx.compose.runtime.State
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel

/**
 * Plays a match: each of its channels becomes a LiveChannel (the catalog channel with the same id,
 * or one built from the match), the first is played and all are passed on as servers. A match
 * without channels does nothing.
 */
internal fun launchMatchPlayback(
    viewModel: StreamingViewModel,
    onWatchMatch: (LiveChannel, List<LiveChannel>) -> Unit,
    allChannels: State<List<LiveChannel>>,
    match: TvSportsMatch,
) {
    val catalog = allChannels.value
    val matchChannels = match.channels
        .filter { it.streamUrl.isNotBlank() || catalog.any { ch -> ch.id == it.channelId } }
        .map { mc ->
            catalog.firstOrNull { it.id == mc.channelId } ?: LiveChannel(
                id = mc.channelId,
                name = mc.name,
                category = match.sportType.ifBlank { "Sports" },
                quality = mc.resolution,
                currentProgram = match.title,
                logoUrl = mc.logoUrl,
                streamUrl = resolveSportsUrl(mc.streamUrl, viewModel.gatewayBaseUrl)
            )
        }
    val primary = matchChannels.firstOrNull() ?: return
    onWatchMatch(primary, matchChannels)
}

