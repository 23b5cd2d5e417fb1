/*
 * Turns remote and keyboard key presses into playback commands for whichever engine is active,
 * either by calling JavaScript functions in the WebView page or by driving the ExoPlayer directly.
 * Every key-down first stamps the interaction time and shows the controls, so even unhandled keys
 * reveal the overlay. Most handled keys also update the shared playing flag, the toast text and,
 * for ExoPlayer seeks, the stored position, so the UI reflects the command at once instead of
 * waiting for player callbacks.
 */
package com.almerix.tv.player

import android.view.KeyEvent as NativeKeyEvent
import android.webkit.WebView
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Usable directly as a Compose key-event callback, where returning true consumes the event and
 * false lets it propagate.
 */
internal class TvPlayTubeKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val onClose: () -> Unit,
    private val lastInteractionTime: MutableLongState,
    private val isControlsVisible: MutableState<Boolean>,
    private val currentEngine: MutableState<TvPlayTubeEngine>,
    private val webViewRef: MutableState<WebView?>,
    private val isPlaying: MutableState<Boolean>,
    private val feedbackToast: MutableState<String>,
    private val exoPlayerPositionMs: MutableLongState
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down is acted on, and key-up and other event types return false, so a press is
        // not handled a second time on release.
        if (keyEvent.type == KeyEventType.KeyDown) {
            lastInteractionTime.longValue = System.currentTimeMillis()
            isControlsVisible.value = true
            val keyCode = keyEvent.nativeKeyEvent.keyCode
            when (keyCode) {
                NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER,
                NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // In embed mode the page's play state is not read back here, so the flag is
                    // simply flipped, even when the guarded JavaScript finds no function or no
                    // WebView is attached.
                    if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) {
                        webViewRef.value?.evaluateJavascript("if (typeof togglePlayPause === 'function') togglePlayPause();", null)
                        isPlaying.value = !isPlaying.value
                    } else {
                        if (exoPlayer.isPlaying) {
                            exoPlayer.pause()
                            isPlaying.value = false
                        } else {
                            exoPlayer.play()
                            isPlaying.value = true
                        }
                    }
                    // The toast is derived from the flag just set, so it shows the new state.
                    feedbackToast.value = if (isPlaying.value) "▶ Play" else "⏸ Pause"
                }
                NativeKeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) {
                        webViewRef.value?.evaluateJavascript("if (typeof playVideo === 'function') playVideo();", null)
                    } else {
                        exoPlayer.play()
                    }
                    isPlaying.value = true
                    feedbackToast.value = "▶ Play"
                }
                NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) {
                        webViewRef.value?.evaluateJavascript("if (typeof pauseVideo === 'function') pauseVideo();", null)
                    } else {
                        exoPlayer.pause()
                    }
                    isPlaying.value = false
                    feedbackToast.value = "⏸ Pause"
                }
                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) {
                        webViewRef.value?.evaluateJavascript("if (typeof seekRelative === 'function') seekRelative(-10);", null)
                    } else {
                        // Clamped at zero, so from a position of 4000 ms the target 4000 - 10000 =
                        // -6000 becomes 0.
                        val target = (exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L)
                        exoPlayer.seekTo(target)
                        // The stored position is set to the target right away rather than read
                        // back from the player.
                        exoPlayerPositionMs.longValue = target
                    }
                    feedbackToast.value = "◄◄ -10s"
                }
                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) {
                        webViewRef.value?.evaluateJavascript("if (typeof seekRelative === 'function') seekRelative(10);", null)
                    } else {
                        // An unknown duration, which ExoPlayer reports as a negative value, leaves
                        // the forward seek unbounded.
                        val duration = exoPlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
                        // With position 95000 and duration 100000, the target 105000 is capped to
                        // 100000.
                        val target = (exoPlayer.currentPosition + 10_000L).coerceAtMost(duration)
                        exoPlayer.seekTo(target)
                        exoPlayerPositionMs.longValue = target
                    }
                    feedbackToast.value = "►► +10s"
                }
                NativeKeyEvent.KEYCODE_BACK, NativeKeyEvent.KEYCODE_ESCAPE -> {
                    // Back closes the player and still returns true, so the key is consumed here.
                    onClose()
                }
                else -> return false
            }
            // Reached for every matched key, including back.
            return true
        }
        return false
    }
}
