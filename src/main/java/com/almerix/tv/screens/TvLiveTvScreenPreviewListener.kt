/*
 * Writes shared Compose state in response to preview player events. The ready flag turns on at the
 * first rendered frame and off on any error. Playback restarts when it ends, and each error
 * advances a fallback index into the candidate URLs.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class TvLiveTvScreenPreviewListener internal constructor(
    private val isPreviewReadyState: MutableState<Boolean>,
    private val previewPlayer: ExoPlayer,
    private val previewCandidateUrls: List<String>,
    private val previewFallbackIndexState: MutableIntState,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        isPreviewReadyState.value = true
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Restart the preview whenever it reaches the end.
        if (playbackState == Player.STATE_ENDED) {
            // Any exception from restarting is caught and dropped, so this callback never throws
            // back into the player.
            try {
                previewPlayer.prepare()
                previewPlayer.seekToDefaultPosition()
                previewPlayer.play()
            } catch (e: Exception) { }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isPreviewReadyState.value = false
        // Move on to the next candidate stream, if there is one.
        if (previewFallbackIndexState.intValue + 1 < previewCandidateUrls.size) {
            previewFallbackIndexState.intValue = previewFallbackIndexState.intValue + 1
        }
    }
}
