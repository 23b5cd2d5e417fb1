/*
 * Requests focus on the play/pause control after a 140 ms pause, ignoring any exception from the
 * request.
 */
package com.almerix.tv.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestPlayPauseFocusLater(playPauseFocusRequester: FocusRequester) {
    delay(140L)
    try {
        playPauseFocusRequester.requestFocus()
    } catch (e: Exception) {
        // Focus request failures are ignored
    }
}
