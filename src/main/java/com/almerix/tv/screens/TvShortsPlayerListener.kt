/*
 * Reacts to the player only at the end of playback. When the state becomes STATE_ENDED, it passes
 * the episode list and shared Compose state to advanceToNextShort, the same call the key handler
 * makes for down and next keys.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import com.example.data.ShortEpisode
import com.example.data.ShortSeries

class TvShortsPlayerListener(
    private val currentEpisodes: List<ShortEpisode>,
    private val currentEpIndex: MutableState<Int>,
    private val isPlaying: MutableState<Boolean>,
    private val transitionNotice: MutableState<String?>,
    private val allSeriesList: State<List<ShortSeries>>,
    private val currentSeries: MutableState<ShortSeries?>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Other playback states, such as buffering or ready, are ignored.
        if (state == Player.STATE_ENDED) {
            advanceToNextShort(
                currentEpisodes,
                currentEpIndex,
                isPlaying,
                transitionNotice,
                allSeriesList,
                currentSeries
            )
        }
    }
}
