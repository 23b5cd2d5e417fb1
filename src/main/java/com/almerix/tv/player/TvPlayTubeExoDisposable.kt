/*
 * Tears down the player when a Compose disposable effect ends: removes the listener, then releases
 * the player.
 */
package com.almerix.tv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class TvPlayTubeExoDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: TvPlayTubeListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
