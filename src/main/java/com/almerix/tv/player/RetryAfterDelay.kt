/*
 * Waits 700 ms per recovery attempt (e.g. 2100 ms for 3), then bumps reloadSequence unless the URL
 * is blank.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun retryAfterDelay(streamUrl: String, recoveryAttempts: MutableIntState, reloadSequence: MutableIntState) {
    val wait = 700L * recoveryAttempts.intValue
    delay(wait)
    if (streamUrl.isNotBlank()) {
        reloadSequence.intValue = reloadSequence.intValue + 1
    }
}
