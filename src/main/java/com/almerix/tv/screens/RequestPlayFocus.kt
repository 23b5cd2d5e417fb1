package com.almerix.tv.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestPlayFocus(
    playBtnFocus: FocusRequester,
) {
    // The 100 ms delay is cancellable, so a cancelled caller never reaches the focus request.
    delay(100)
    // The play button may not be attached yet; a failed request is ignored.
    try {
        playBtnFocus.requestFocus()
    } catch (_: Exception) {
    }
}
