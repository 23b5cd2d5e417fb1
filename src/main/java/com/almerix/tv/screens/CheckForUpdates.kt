/*
 * Waits about 1.2 seconds, then clears the checking flag, writes a fixed up-to-date status string
 * and shows a short toast.
 */
package com.almerix.tv.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun checkForUpdates(
    context: Context,
    isCheckingUpdatesState: MutableState<Boolean>,
    updateCheckStatusState: MutableState<String>,
) {
    // This suspends the calling coroutine, so callers must launch it from a coroutine scope.
    delay(1200)
    isCheckingUpdatesState.value = false
    updateCheckStatusState.value = "SwapnoFlix is up to date (v2.5.1 Build 251)"
    Toast.makeText(
        context,
        "SwapnoFlix is up to date!",
        Toast.LENGTH_SHORT
    ).show()
}
