/*
 * Maps remote and keyboard presses on the shorts player to changes in shared Compose state. Only
 * key-down events are handled, and the Boolean result tells Compose whether the press was
 * consumed; false lets it reach focused children or the system. Several keys depend on showDrawer.
 * While the drawer is open, the OK, vertical, paging, next, previous, rewind and fast-forward keys
 * return false so the drawer can use them. Left, back, right and the play and pause keys still act
 * on the player.
 */
package com.almerix.tv.screens

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.example.data.ShortEpisode
import com.example.data.ShortSeries
import com.example.data.StreamingViewModel

class TvShortsPlayerKeyHandler(
    private val viewModel: StreamingViewModel,
    private val currentEpisode: ShortEpisode,
    private val onBackClick: () -> Unit,
    private val showDrawer: MutableState<Boolean>,
    private val currentEpisodes: List<ShortEpisode>,
    private val currentEpIndex: MutableState<Int>,
    private val isPlaying: MutableState<Boolean>,
    private val transitionNotice: MutableState<String?>,
    private val allSeriesList: State<List<ShortSeries>>,
    private val currentSeries: MutableState<ShortSeries?>,
    private val showHeartPopup: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Skipping key-up means a press toggles once per down event rather than on both down and
        // up.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val event = keyEvent.nativeKeyEvent
        
        return when (event.keyCode) {
            // These keys toggle play state, while the dedicated play and pause keys below set it
            // explicitly. While the drawer is open, OK is left to the focused episode.
            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_NUMPAD_ENTER, AndroidKeyEvent.KEYCODE_SPACE, AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Example: Enter with the drawer open returns false, but MEDIA_PLAY_PAUSE still
                // flips isPlaying from true to false.
                if (showDrawer.value && event.keyCode != AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return false
                isPlaying.value = !isPlaying.value
                true
            }
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY -> {
                isPlaying.value = true
                true
            }
            AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                isPlaying.value = false
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_MEDIA_PREVIOUS, AndroidKeyEvent.KEYCODE_MEDIA_REWIND, AndroidKeyEvent.KEYCODE_CHANNEL_UP, AndroidKeyEvent.KEYCODE_PAGE_UP -> {
                // With the drawer open these keys are left unhandled so focus can move through the
                // drawer's list.
                if (!showDrawer.value) {
                    // Unlike the next-short call, this one also receives currentEpisode, the
                    // episode given when the handler was built.
                    advanceToPrevShort(
                        currentEpisodes,
                        currentEpIndex,
                        isPlaying,
                        transitionNotice,
                        allSeriesList,
                        currentSeries,
                        currentEpisode
                    )
                    true
                } else {
                    false
                }
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_MEDIA_NEXT, AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD, AndroidKeyEvent.KEYCODE_CHANNEL_DOWN, AndroidKeyEvent.KEYCODE_PAGE_DOWN -> {
                if (!showDrawer.value) {
                    advanceToNextShort(
                        currentEpisodes,
                        currentEpIndex,
                        isPlaying,
                        transitionNotice,
                        allSeriesList,
                        currentSeries
                    )
                    true
                } else {
                    false
                }
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left both opens and closes the drawer, and there is no focus check, so it
                // toggles wherever focus is.
                showDrawer.value = !showDrawer.value
                true
            }
            AndroidKeyEvent.KEYCODE_BACK, AndroidKeyEvent.KEYCODE_ESCAPE, AndroidKeyEvent.KEYCODE_MEDIA_STOP -> {
                // Back first closes an open drawer and only leaves the screen when the drawer is
                // already closed.
                if (showDrawer.value) {
                    showDrawer.value = false
                } else {
                    onBackClick()
                }
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // The heart popup is shown whether this toggle likes or unlikes the episode, and
                // this works with the drawer open too.
                viewModel.toggleLikeShortEpisode(currentEpisode.id)
                showHeartPopup.value = true
                true
            }
            else -> false
        }
    }
}
