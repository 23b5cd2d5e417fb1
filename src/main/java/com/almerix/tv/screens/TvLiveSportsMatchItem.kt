/*
 * Draws one lazy-grid match card: the grid index picks the TvSportsMatch from items, and the card
 * gets a LaunchMatchAction built from that match, the view model, the callback and allChannels.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel

internal class TvLiveSportsMatchItem(
    private val items: List<TvSportsMatch>,
    private val viewModel: StreamingViewModel,
    private val allChannels: State<List<LiveChannel>>,
    private val onWatchMatch: (LiveChannel, List<LiveChannel>) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val match = items[index]
        // Remembered so the card keeps the same click handler until one of these four inputs
        // changes.
        val action = remember(
            viewModel,
            allChannels,
            onWatchMatch,
            match
        ) { LaunchMatchAction(match, viewModel, onWatchMatch, allChannels) }
        TvSportsMatchCard(match = match, onClick = action)
    }
}
