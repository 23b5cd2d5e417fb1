/*
 * Mirrors ExoPlayer callbacks into Compose state: buffering and duration on every state change,
 * the playing flag only while ExoPlayer is the active engine.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class TvPlayTubeListener(
    private val exoPlayer: ExoPlayer,
    private val isExoBuffering: MutableState<Boolean>,
    private val exoPlayerDurationMs: MutableLongState,
    private val currentEngine: MutableState<TvPlayTubeEngine>,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        isExoBuffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // Duration is read only once the player is ready, and an unknown negative value is
            // stored as 0.
            exoPlayerDurationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        // Skipped in embed mode so ExoPlayer events do not overwrite the WebView's playing state.
        if (currentEngine.value == TvPlayTubeEngine.DIRECT_EXOPLAYER) {
            isPlaying.value = playing
        }
    }
}
