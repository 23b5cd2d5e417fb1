/*
 * Turns key-down events from a remote or keyboard into player commands and UI state changes for a
 * TV player. It is itself a (KeyEvent) -> Boolean function: true means the key was consumed, and
 * false lets Compose focus navigation handle it. It reads and writes Compose state holders owned
 * by the caller (dialog flags, controls and drawer visibility, the numeric-zapping buffer, overlay
 * and pending job), so the UI that draws them sees every change at once. Keys pass through four
 * stages in a fixed order: media keys, a dialog filter, digit entry, and then navigation and
 * command keys.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.CaptionTrack
import com.example.data.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Key event handler for the TV video player: media keys, numeric channel zapping, D-pad navigation
 * of the controls and channel drawer, and Back/Escape handling.
 */
internal class TvVideoPlayerKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val isLive: Boolean,
    private val channelList: List<LiveChannel>,
    private val coroutineScope: CoroutineScope,
    private val onToggleFavorite: (() -> Unit)?,
    private val onClosePlayer: () -> Unit,
    private val showQualityDialog: MutableState<Boolean>,
    private val showAudioDialog: MutableState<Boolean>,
    private val showSubtitlesDialog: MutableState<Boolean>,
    private val isControlsVisible: MutableState<Boolean>,
    private val currentChannel: LiveChannel?,
    private val onChannelSelect: (LiveChannel) -> Unit,
    private val hudChannel: MutableState<LiveChannel?>,
    private val channelSwitchHudVisible: MutableState<Boolean>,
    private val isChannelDrawerVisible: MutableState<Boolean>,
    private val tvSubtitlesList: MutableState<List<CaptionTrack>>,
    private val numericBuffer: MutableState<String>,
    private val numericCandidateChannel: MutableState<LiveChannel?>,
    private val numericOverlayVisible: MutableState<Boolean>,
    private val numericSwitchJob: MutableState<Job?>,
    private val lastInteractionEpoch: MutableLongState,
    private val isPlaying: MutableState<Boolean>,
    private val playbackState: MutableState<TvPlayerPlaybackState>,
    private val playPauseFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is handled, so the matching KeyUp is never consumed here. Each stage below
     * either returns or falls through to the next.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false

        // If any dialog/picker overlay is currently open, defer all D-pad/number keys to the Compose focus
        // system so that arrow-key navigation and OK/Enter selection work correctly inside the panels.
        val dialogsOverlayShowing =
            showQualityDialog.value || showAudioDialog.value || showSubtitlesDialog.value

        // --- Hardware / remote media + mapping subsystems (on KeyDown) ---
        when (keyEvent.key) {
            // Media keys are matched before the dialog check, so they still work while a quality,
            // audio or subtitle dialog is open. Play/pause reads exoPlayer.isPlaying directly, not
            // the shared isPlaying state.
            Key.MediaPlayPause -> {
                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                isControlsVisible.value = true
                return true
            }
            Key.MediaPlay -> {
                exoPlayer.play()
                isControlsVisible.value = true
                return true
            }
            Key.MediaPause -> {
                exoPlayer.pause()
                isControlsVisible.value = true
                return true
            }
            // On live streams rewind and fast-forward are swallowed with no effect, because the
            // true is returned outside the isLive check.
            Key.MediaRewind -> {
                if (!isLive) {
                    exoPlayer.seekBack()
                    isControlsVisible.value = true
                }
                return true
            }
            Key.MediaFastForward -> {
                if (!isLive) {
                    exoPlayer.seekForward()
                    isControlsVisible.value = true
                }
                return true
            }
            // Next wraps to index 0 at the end of the list, and also when the current channel is
            // missing or null (indexOfFirst gives -1). With 5 channels at index 4 the target is 0.
            // If the stream is not live or the list is empty, there is no return, so the key falls
            // through to the later stages.
            Key.MediaNext -> {
                if (isLive && channelList.isNotEmpty()) {
                    val currentIndex = channelList.indexOfFirst { it.id == currentChannel?.id }
                    val nextIndex = if (currentIndex >= 0 && currentIndex < channelList.size - 1) currentIndex + 1 else 0
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = channelList[nextIndex]
                    )
                    return true
                }
            }
            // Previous wraps to the last index from index 0, and also from -1 when the current
            // channel is not found. With 5 channels, both cases pick index 4.
            Key.MediaPrevious -> {
                if (isLive && channelList.isNotEmpty()) {
                    val currentIndex = channelList.indexOfFirst { it.id == currentChannel?.id }
                    val prevIndex = if (currentIndex > 0) currentIndex - 1 else channelList.size - 1
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = channelList[prevIndex]
                    )
                    return true
                }
            }
            // Captions only toggles the subtitles dialog when there is at least one subtitle
            // track. Otherwise the key falls through and ends in the final else, returning false.
            Key.Captions -> {
                if (tvSubtitlesList.value.isNotEmpty()) {
                    showSubtitlesDialog.value = !showSubtitlesDialog.value
                    isControlsVisible.value = true
                    return true
                }
            }
        }

        // When a modal dialog/picker is open, consume only Back/Escape (to close the dialog) and let
        // all other key events propagate to the Compose focus system for normal D-pad navigation.
        if (dialogsOverlayShowing) {
            // Back or Escape closes all three dialogs at once, whichever one is open.
            return when (keyEvent.key) {
                Key.Back, Key.Escape -> {
                    showQualityDialog.value = false
                    showAudioDialog.value = false
                    showSubtitlesDialog.value = false
                    true
                }
                else -> false // let the focus system handle D-pad / Enter for menus
            }
        }

        // --- Mapping Digits for Numeric Channel Zapping ---
        val digit = mapKeyToDigit(keyEvent.key)
        // Digits are taken only for live streams with channels. On other content they reach the
        // last when, which has no digit branch, and return false. Digit presses return before the
        // interaction timestamp is updated.
        if (digit != null && isLive && channelList.isNotEmpty()) {
            // take(4) keeps the first four characters, so extra digits are dropped. For example,
            // "1234" plus "5" stays "1234".
            numericBuffer.value = (numericBuffer.value + digit).take(4)
            // A buffer that doesn't parse as an Int falls back to 1.
            val typedNumber = numericBuffer.value.toIntOrNull() ?: 1
            
            // Find candidate channel by number, positional index, or typed name match
            val candidate = channelList.firstOrNull { it.channelNumber == typedNumber } 
                ?: channelList.getOrNull((typedNumber - 1))
                ?: channelList.firstOrNull { it.name.contains(numericBuffer.value, true) }
                ?: channelList.firstOrNull()
            
            // The lookup tries an exact channelNumber first, then a 1-based list position, then a
            // case-insensitive name match on the typed digits, then the first channel. With a
            // non-empty list the candidate can't be null. Typing "3" with no channel numbered 3
            // picks channelList[2]. Typing "0" with no channel 0 skips the position step, since
            // getOrNull(-1) is null.
            numericCandidateChannel.value = candidate
            numericOverlayVisible.value = true
            
            // Close other overlays
            isChannelDrawerVisible.value = false
            // Hiding the drawer and controls leaves the numeric overlay as the only overlay on
            // screen.
            isControlsVisible.value = false
            
            // Reset Auto-switch countdown timer using structured coroutine
            numericSwitchJob.value?.cancel()
            // Cancelling the previous job means each digit restarts the countdown, and only
            // the last pending job switches channels.
            numericSwitchJob.value = coroutineScope.launch {
                // The job is stored in numericSwitchJob, so Enter and Back can cancel it before it
                // runs commitNumericInput.
                commitNumericInput(
                    numericCandidateChannel = numericCandidateChannel,
                    onChannelSelect = onChannelSelect,
                    hudChannel = hudChannel,
                    channelSwitchHudVisible = channelSwitchHudVisible,
                    isChannelDrawerVisible = isChannelDrawerVisible,
                    isControlsVisible = isControlsVisible,
                    numericBuffer = numericBuffer,
                    numericOverlayVisible = numericOverlayVisible
                )
            }
            // Consuming the digit keeps it from reaching the focus system or the branches below.
            return true
        }

        // Only keys that reach this point update the timestamp. Media keys, keys eaten by an open
        // dialog, and digits return before it.
        lastInteractionEpoch.longValue = System.currentTimeMillis()

        return when (keyEvent.key) {
            // Space checks the shared isPlaying state, unlike MediaPlayPause, which checks
            // exoPlayer.isPlaying.
            Key.Spacebar -> {
                // Space toggles Play / Pause universally
                if (isPlaying.value) exoPlayer.pause() else exoPlayer.play()
                isControlsVisible.value = true
                true
            }
            // Favorite toggling returns false when it can't apply, so 'F' then reaches the focus
            // system.
            Key.F -> {
                // 'F' toggles channel favorite (only if live and toggle listener active)
                if (isLive && onToggleFavorite != null) {
                    onToggleFavorite.invoke()
                    isControlsVisible.value = true
                    true
                } else false
            }
            // Up runs through a priority order. An open drawer closes first. With controls hidden
            // on a live stream, it moves to the previous channel (the same wrap as ChannelDown).
            // With controls hidden otherwise, it shows the controls. With controls visible, it
            // returns false so focus can move among the buttons.
            Key.DirectionUp -> {
                if (isChannelDrawerVisible.value) {
                    // Close drawer with Up
                    isChannelDrawerVisible.value = false
                    true
                } else if (!isControlsVisible.value && isLive && channelList.isNotEmpty()) {
                    val currentIndex = channelList.indexOfFirst { it.id == currentChannel?.id }
                    val prevIndex = if (currentIndex > 0) currentIndex - 1 else channelList.size - 1
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = channelList[prevIndex]
                    )
                    true
                } else if (!isControlsVisible.value) {
                    // Summon controls tray
                    isControlsVisible.value = true
                    true
                } else {
                    false // Allow standard Focus system
                }
            }
            // Down on a live stream with controls hidden opens the drawer. On other content it
            // shows the controls. While the drawer is open, Down returns false so focus moves
            // through the drawer's items.
            Key.DirectionDown -> {
                if (!isChannelDrawerVisible.value) {
                    if (!isControlsVisible.value && isLive && channelList.isNotEmpty()) {
                        // Show channel drawer
                        isChannelDrawerVisible.value = true
                        true
                    } else if (!isControlsVisible.value) {
                        // Show controls overlay
                        isControlsVisible.value = true
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            // ChannelUp and PageUp move to the next index, with the same wrap as MediaNext. When
            // not live they return false.
            Key.ChannelUp, Key.PageUp -> {
                if (isLive && channelList.isNotEmpty()) {
                    val currentIndex = channelList.indexOfFirst { it.id == currentChannel?.id }
                    val nextIndex = if (currentIndex >= 0 && currentIndex < channelList.size - 1) currentIndex + 1 else 0
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = channelList[nextIndex]
                    )
                    true
                } else false
            }
            // ChannelDown and PageDown move to the previous index, wrapping from the first or an
            // unknown channel to the last.
            Key.ChannelDown, Key.PageDown -> {
                if (isLive && channelList.isNotEmpty()) {
                    val currentIndex = channelList.indexOfFirst { it.id == currentChannel?.id }
                    val prevIndex = if (currentIndex > 0) currentIndex - 1 else channelList.size - 1
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = channelList[prevIndex]
                    )
                    true
                } else false
            }
            // Enter during numeric entry commits the candidate at once. The pending job is
            // cancelled first, so only one switch is made for that input, and then the buffer and
            // overlay are cleared.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                val finalTarget = numericCandidateChannel.value
                if (numericOverlayVisible.value && finalTarget != null) {
                    numericSwitchJob.value?.cancel()
                    commitChannelSwitchDirect(
                        onChannelSelect = onChannelSelect,
                        hudChannel = hudChannel,
                        channelSwitchHudVisible = channelSwitchHudVisible,
                        isChannelDrawerVisible = isChannelDrawerVisible,
                        isControlsVisible = isControlsVisible,
                        selected = finalTarget
                    )
                    numericBuffer.value = ""
                    numericOverlayVisible.value = false
                    true
                } else if (!isControlsVisible.value && !isChannelDrawerVisible.value && playbackState.value != TvPlayerPlaybackState.ERROR) {
                    // Summon HUD with focus on Play/pause control
                    isControlsVisible.value = true
                    // The focus request runs in a coroutine launched on coroutineScope, so the
                    // handler returns true without waiting for it.
                    coroutineScope.launch {
                        requestPlayPauseFocusLater(playPauseFocusRequester)
                    }
                    true
                } else {
                    false
                }
            }
            // Menu toggles the drawer and hides the controls only on a live stream with channels.
            // Info, and Menu in every other case, toggles the controls. Both always consume the
            // key.
            Key.Menu, Key.Info -> {
                // Menu toggles the channel drawer on live streams; otherwise toggle the controls tray
                if (isLive && channelList.isNotEmpty() && (keyEvent.key == Key.Menu)) {
                    isChannelDrawerVisible.value = !isChannelDrawerVisible.value
                    isControlsVisible.value = false
                } else {
                    isControlsVisible.value = !isControlsVisible.value
                }
                true
            }
            // Left seeks back only on non-live content with the controls hidden, then shows them.
            // With the controls visible, the drawer open, or ERROR state, it returns false so
            // focus navigation handles it.
            Key.DirectionLeft -> {
                if (!isChannelDrawerVisible.value && playbackState.value != TvPlayerPlaybackState.ERROR) {
                    if (!isLive && !isControlsVisible.value) {
                        // Seek back while the controls are hidden
                        exoPlayer.seekBack()
                        isControlsVisible.value = true
                        true
                    } else false
                } else false
            }
            // Right mirrors Left with seekForward, under the same conditions.
            Key.DirectionRight -> {
                if (!isChannelDrawerVisible.value && playbackState.value != TvPlayerPlaybackState.ERROR) {
                    if (!isLive && !isControlsVisible.value) {
                        // Seek forward while the controls are hidden
                        exoPlayer.seekForward()
                        isControlsVisible.value = true
                        true
                    } else false
                } else false
            }
            // Each Back press closes one layer, in this order: numeric entry (cancelling its
            // pending job), the drawer, the controls. Only when none of these is shown does it
            // call onClosePlayer. For example, with the drawer open, the first Back closes the
            // drawer and the next one closes the player.
            Key.Back, Key.Escape -> {
                if (numericOverlayVisible.value) {
                    numericSwitchJob.value?.cancel()
                    numericBuffer.value = ""
                    numericOverlayVisible.value = false
                    true
                } else if (isChannelDrawerVisible.value) {
                    isChannelDrawerVisible.value = false
                    true
                } else if (isControlsVisible.value) {
                    isControlsVisible.value = false
                    true
                } else {
                    // Back is consumed even here, so the close action comes only from
                    // onClosePlayer.
                    onClosePlayer()
                    true
                }
            }
            else -> false
        }
    }
}
