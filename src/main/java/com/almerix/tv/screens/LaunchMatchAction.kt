/*
 * Wraps match playback as a no-argument callback that holds the match, view model, watch handler
 * and channel state until it is invoked.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.State
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel

internal class LaunchMatchAction(private val match: TvSportsMatch, private val viewModel: StreamingViewModel, private val onWatchMatch: (LiveChannel, List<LiveChannel>) -> Unit, private val allChannels: State<List<LiveChannel>>) :
    () -> Unit {
    override operator fun invoke() {
        // Passes the State holder itself rather than a list read out of it.
        launchMatchPlayback(
            viewModel,
            onWatchMatch,
            allChannels,
            match,
        )
    }
}
