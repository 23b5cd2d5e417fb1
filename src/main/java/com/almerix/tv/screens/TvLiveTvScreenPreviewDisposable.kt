/*
 * Cleanup for a disposable effect. It first detaches the preview listener, then releases the
 * player, so the player's resources are freed when the effect leaves composition.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class TvLiveTvScreenPreviewDisposable(
    private val previewPlayer: ExoPlayer,
    private val listener:TvLiveTvScreenPreviewListener,
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.removeListener(listener)
        previewPlayer.release()
    }
}
