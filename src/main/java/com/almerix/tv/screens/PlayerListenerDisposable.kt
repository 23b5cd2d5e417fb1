/*
 * Ends the Compose effect by detaching the player listener, then releasing the ExoPlayer.
 */
package com.almerix.tv.screens

import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: TvShortsPlayerListener
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
