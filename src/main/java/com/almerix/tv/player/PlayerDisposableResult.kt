/*
 * When the owning Compose effect is disposed, detaches the listener first and then releases the
 * player.
 */
package com.almerix.tv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposableResult(
    private val exoPlayer: ExoPlayer,
    private val listener: TvPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
