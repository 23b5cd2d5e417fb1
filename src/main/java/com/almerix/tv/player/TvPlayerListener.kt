/*
 * Turns ExoPlayer callbacks into Compose state for the TV player: playback phase, playing flag,
 * duration, the audio track list and the selected track's name. On a decoder-type error it first
 * tries to switch to another source from the given list. Otherwise, for live content, it hands the
 * stream url, recoveryAttempts and reloadSequence to retryAfterDelay at most twice, and after that
 * it reports an error. A live stream reaching READY resets recoveryAttempts, so each recovery
 * restores the retry allowance, while failedUrls only grows for the listener's lifetime.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.StreamSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvPlayerListener(
    private val isLive: Boolean,
    private val exoPlayer: ExoPlayer,
    private val playbackState: MutableState<TvPlayerPlaybackState>,
    private val recoveryAttempts: MutableIntState,
    private val durationMs: MutableLongState,
    private val isPlayingState: MutableState<Boolean>,
    private val selectedAudioTrackName: MutableState<String>,
    private val availableAudioTracks: MutableState<List<DynamicAudioTrackItem>>,
    private val availableStreams: List<StreamSource>,
    private val coroutineScope: CoroutineScope,
    private val activePlayUrl: MutableState<String>,
    private val selectedResolutionLabel: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val streamUrl: String?,
    private val reloadSequence: MutableIntState
) : Player.Listener {
    // Every url that failed with a decoder error, so a fallback never returns to one of them.
    private val failedUrls = mutableSetOf<String>()

    /**
     * READY is split into PLAYING or PAUSED by whether the player is playing at that moment.
     */
    override fun onPlaybackStateChanged(playbackStateValue: Int) {
        when (playbackStateValue) {
            Player.STATE_IDLE -> playbackState.value = TvPlayerPlaybackState.IDLE
            Player.STATE_BUFFERING -> playbackState.value = TvPlayerPlaybackState.BUFFERING
            Player.STATE_READY -> {
                // Reaching READY counts as a recovered live stream, so the reconnect limit in
                // onPlayerError starts again from zero.
                if (isLive) recoveryAttempts.intValue = 0
                playbackState.value = if (exoPlayer.isPlaying) TvPlayerPlaybackState.PLAYING else TvPlayerPlaybackState.PAUSED
                // ExoPlayer reports C.TIME_UNSET, a negative value, when the duration is unknown,
                // so it is clamped to zero here.
                durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
            }
            Player.STATE_ENDED -> playbackState.value = TvPlayerPlaybackState.ENDED
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        if (isPlaying) {
            playbackState.value = TvPlayerPlaybackState.PLAYING
        } else if (playbackState.value != TvPlayerPlaybackState.BUFFERING && playbackState.value != TvPlayerPlaybackState.ENDED) {
            playbackState.value = TvPlayerPlaybackState.PAUSED
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        // The whole audio list is rebuilt on each change. Ids join the index among audio groups
        // only (not among all groups) with the track index, so the first track of the second audio
        // group gets "1_0".
        val tracksList = mutableListOf<DynamicAudioTrackItem>()
        tracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .forEachIndexed { groupIndex, group ->
                for (trackIndex in 0 until group.length) {
                    val trackFormat = group.getTrackFormat(trackIndex)
                    val isSelected = group.isTrackSelected(trackIndex)
                    
                    // A missing language becomes "und"; codes are matched in both their
                    // three-letter and two-letter forms.
                    val lang = trackFormat.language?.lowercase() ?: "und"
                    val rawLabel = trackFormat.label?.takeIf { it.isNotBlank() }
                    // A non-blank label wins over the language table. For other languages the
                    // number is the track's 1-based position in the list built so far, so a third
                    // track with code "de" becomes "Audio Track 3 (DE)".
                    val displayName = rawLabel ?: when {
                        lang == "ben" || lang == "bn" -> "Bengali [বাংলা]"
                        lang == "hin" || lang == "hi" -> "Hindi [हिंदी]"
                        lang == "eng" || lang == "en" -> "English [Original]"
                        lang == "spa" || lang == "es" -> "Spanish [Español]"
                        lang == "ara" || lang == "ar" -> "Arabic [العربية]"
                        lang == "fra" || lang == "fr" -> "French [Français]"
                        else -> "Audio Track ${tracksList.size + 1} (${lang.uppercase()})"
                    }
                    
                    tracksList.add(
                        DynamicAudioTrackItem(
                            id = "${groupIndex}_${trackIndex}",
                            mediaTrackGroup = group.mediaTrackGroup,
                            trackIndex = trackIndex,
                            languageCode = lang,
                            displayName = displayName,
                            isSelected = isSelected
                        )
                    )
                    // If several tracks are selected the last one wins; if none is, the previous
                    // name stays unchanged.
                    if (isSelected) {
                        selectedAudioTrackName.value = displayName
                    }
                }
            }
        availableAudioTracks.value = tracksList
    }

    /**
     * The first rendered frame sets PLAYING even before onIsPlayingChanged reports it.
     */
    override fun onRenderedFirstFrame() {
        playbackState.value = TvPlayerPlaybackState.PLAYING
    }

    /**
     * A decoder failure is recognised either by its error code or by "MediaCodec" appearing in the
     * message.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Detect hardware decoder errors and fall back to a lower-resolution stream
        val isMediaCodecError = error.message?.contains("MediaCodec", ignoreCase = true) == true ||
                error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_DECODER_INIT_FAILED

        if (isMediaCodecError && availableStreams.isNotEmpty()) {
            // The current url is recorded before the search so that neither this fallback nor a
            // later one picks it again.
            failedUrls += activePlayUrl.value
            // Takes the first qualifying source in list order, not the lowest resolution. With
            // labels "4K", "1080p" and "720p" and the 1080p url failed, the 720p source is chosen.
            val safeStream = availableStreams.firstOrNull { source ->
                val res = source.displayResolution.lowercase()
                source.url != activePlayUrl.value &&
                        // Streams that failed earlier are skipped too; once every safe stream has
                        // failed, the error goes on to the live retry or ERROR below.
                        source.url !in failedUrls &&
                        (res.contains("1080") || res.contains("720") || res.contains("480") || res.contains("360")) &&
                        !res.contains("4k") && !res.contains("2160")
            }
            // A match whose url is null ends the fallback attempt, and the error continues to the
            // retry logic.
            if (safeStream != null && safeStream.url != null) {
                // The position is captured before the url changes so playWithDelay can resume from
                // the same point.
                val pos = exoPlayer.currentPosition.coerceAtLeast(0L)
                activePlayUrl.value = safeStream.url
                selectedResolutionLabel.value = "${safeStream.displayResolution} (Safe FHD)"
                playbackState.value = TvPlayerPlaybackState.LOADING
                coroutineScope.launch {
                    playWithDelay(
                        exoPlayer = exoPlayer,
                        resumePos = pos,
                        activePlayUrl = activePlayUrl
                    )
                }
                // Returning here skips both the live retry and the error report, and leaves
                // recoveryAttempts unchanged.
                return
            }
        }

        // Only live streams reconnect. The counter is raised before the launch, so an error
        // arriving before the retry runs already sees the new count.
        if (isLive && recoveryAttempts.intValue < 2) {
            recoveryAttempts.intValue += 1
            errorMessage.value = "Reconnecting to live stream…"
            playbackState.value = TvPlayerPlaybackState.LOADING
            coroutineScope.launch {
                retryAfterDelay(
                    streamUrl.orEmpty(), recoveryAttempts, reloadSequence
                )
            }
        } else {
            // Non-live errors and exhausted retries end here, with the error's code name shown.
            playbackState.value = TvPlayerPlaybackState.ERROR
            errorMessage.value = "Stream playback error: ${error.errorCodeName}"
        }
    }
}
