/*
 * Turns remote commands collected from a coroutine flow into changes to the TV screen's Compose
 * state, key codes passed to injectTvKeyEvent, and audio volume changes. emit switches first on
 * command.action and then on command.value, and often reads command.extra as the item to play or
 * the text to search. Four nullable MutableStates (channel, movie, PlayTube video and short
 * series) hold what plays full screen, and branches that start playback clear the other three
 * before setting one. The caller owns all these states and redraws from them, while the collector
 * only reads and writes them. A command whose action or value matches no branch changes nothing.
 */
package com.almerix.tv

import android.view.KeyEvent
import androidx.compose.ui.focus.FocusDirection
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvNavDestination

/**
 * Takes State holders rather than plain values, so each command works on the values current when
 * it arrives. audioManager and activity may be null; with a null audioManager, the safe calls make
 * every VOLUME command do nothing.
 */
internal class TvRemoteCommandCollector(
    // The current channel list, read at each command (not the list of the first composition).
    private val allChannelsState: androidx.compose.runtime.State<List<LiveChannel>>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val audioManager: android.media.AudioManager?,
    private val viewModel: StreamingViewModel,
    private val fullScreenChannelPlaying: androidx.compose.runtime.MutableState<LiveChannel?>,
    private val activity: android.app.Activity?,
    private val fullScreenMoviePlaying: androidx.compose.runtime.MutableState<com.example.data.Movie?>,
    private val activePlayTubePlaying: androidx.compose.runtime.MutableState<com.example.data.PlayTubeVideo?>,
    private val activeShortSeriesPlaying: androidx.compose.runtime.MutableState<com.example.data.ShortSeries?>,
    private val selectedMovieForDetail: androidx.compose.runtime.MutableState<com.example.data.Movie?>,
    private val selectedSeriesForDetail: androidx.compose.runtime.MutableState<com.example.data.Series?>,
    private val isSearchActive: androidx.compose.runtime.MutableState<Boolean>,
    private val currentDestination: androidx.compose.runtime.MutableState<TvNavDestination>,
    private val activeTvSearchQuery: androidx.compose.runtime.MutableState<String>,
    private val pairingToastMessage: androidx.compose.runtime.MutableState<String?>
) : kotlinx.coroutines.flow.FlowCollector<com.example.data.TvDeviceLinkManager.TvRemoteCommand> {
    /**
     * A getter rather than a stored copy, so every use of allChannels reads allChannelsState.value
     * again.
     */
    private val allChannels: List<LiveChannel> get() = allChannelsState.value

    override suspend fun emit(command: com.example.data.TvDeviceLinkManager.TvRemoteCommand) {
        // Actions are compared exactly, so "app" in lower case matches no branch and is dropped.
        when (command.action) {
    "APP" -> {
        // All four players are cleared before the value is checked, so an APP command with an
        // unknown value still stops playback and leaves the destination unchanged.
        fullScreenChannelPlaying.value = null
        fullScreenMoviePlaying.value = null
        activePlayTubePlaying.value = null
        activeShortSeriesPlaying.value = null
        // Several aliases lead to one destination, for example both "courses" and "LEARN" select
        // TvNavDestination.LEARN.
        when (command.value.uppercase()) {
            "HOME" -> currentDestination.value = TvNavDestination.HOME
            "LIVE_TV", "LIVETV" -> currentDestination.value = TvNavDestination.LIVE_TV
            "MOVIES" -> currentDestination.value = TvNavDestination.MOVIES
            "TV_SERIES", "SERIES" -> currentDestination.value = TvNavDestination.TV_SERIES
            "PLAYTUBE", "SHORTS" -> currentDestination.value = TvNavDestination.PLAYTUBE
            "MY_LIST" -> currentDestination.value = TvNavDestination.MY_LIST
            "COURSES", "LEARN" -> currentDestination.value = TvNavDestination.LEARN
            "SETTINGS" -> currentDestination.value = TvNavDestination.SETTINGS
        }
    }
    "CAST" -> {
        // CAST, APP and PLAYBACK values are upper-cased before matching. CHANNEL, VOLUME and KEY
        // values must match exactly.
        // Every CAST names what it plays in extra; a blank extra plays nothing, since a blank
        // name is contained in every title.
        if (command.extra.isBlank()) return
        // The value picks the catalog to search, and extra is the id, title fragment or URL.
        when (command.value.uppercase()) {
            "LIVE_CHANNEL" -> {
                // find tests each channel in list order against either rule, so an earlier channel
                // whose name contains the extra wins over a later one whose id equals it exactly.
                val ch = allChannels.find { it.id == command.extra || it.name.contains(command.extra, ignoreCase = true) }
                // When nothing matches, the current playback stays as it was.
                if (ch != null) {
                    fullScreenMoviePlaying.value = null
                    activePlayTubePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    fullScreenChannelPlaying.value = ch
                }
            }
            "MOVIE" -> {
                // The movie list is read from the view model at command time and matched by the
                // same id-or-title rule as channels.
                val moviesList = viewModel.moviesList.value
                val m = moviesList.find { it.id == command.extra || it.title.contains(command.extra, ignoreCase = true) }
                if (m != null) {
                    fullScreenChannelPlaying.value = null
                    activePlayTubePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    fullScreenMoviePlaying.value = m
                }
            }
            "SERIES" -> {
                val seriesList = viewModel.seriesList.value
                val s = seriesList.find { it.id == command.extra || it.title.contains(command.extra, ignoreCase = true) }
                // A matching series that has no episodes is skipped, leaving playback untouched.
                if (s != null && s.episodes.isNotEmpty()) {
                    // Takes the first episode in list order, whatever its season or episode
                    // numbers are.
                    val first = s.episodes.first()
                    fullScreenChannelPlaying.value = null
                    activePlayTubePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    // The episode is wrapped as a Movie so the movie player shows it. For example,
                    // series "Harbor" with season 1, episode 3 titled "Tide" gets the title
                    // "Harbor - S1E3: Tide".
                    fullScreenMoviePlaying.value = com.example.data.Movie(
                        id = first.id,
                        title = "${s.title} - S${first.season}E${first.episodeNumber}: ${first.title}",
                        dominantColorHex = s.colorAccent,
                        category = s.category,
                        rating = s.rating,
                        duration = first.duration,
                        releaseYear = 2024,
                        synopsis = s.synopsis,
                        cast = s.cast,
                        streamUrl = first.streamUrl
                    )
                }
            }
            "PLAYTUBE", "SHORTS" -> {
                // The PlayTube catalog is matched first, using the same id-or-title rule.
                val videosList = viewModel.playTubeVideos.value
                val v = videosList.find { it.id == command.extra || it.title.contains(command.extra, ignoreCase = true) }
                if (v != null) {
                    fullScreenChannelPlaying.value = null
                    fullScreenMoviePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    activePlayTubePlaying.value = v
                } else if (command.extra.isNotBlank()) {
                    // With no catalog match, the extra itself is played. It serves as both the id
                    // and the streamUrl of a video built here with fixed labels.
                    fullScreenChannelPlaying.value = null
                    fullScreenMoviePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    activePlayTubePlaying.value = com.example.data.PlayTubeVideo(
                        id = command.extra,
                        title = "Mobile Cast Stream",
                        channelName = "SwapnoFlix Cast",
                        description = "Casting from mobile device",
                        category = "Cast",
                        duration = "Live",
                        views = "Now",
                        streamUrl = command.extra
                    )
                }
            }
            "DIRECT_URL" -> {
                // The extra is taken as a stream URL and is never looked up in any catalog.
                if (command.extra.isNotBlank()) {
                    fullScreenChannelPlaying.value = null
                    activePlayTubePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    // The id is "cast_" plus the current time in milliseconds, so two casts of the
                    // same URL get different ids.
                    fullScreenMoviePlaying.value = com.example.data.Movie(
                        id = "cast_" + System.currentTimeMillis(),
                        title = "Cast Media Stream",
                        dominantColorHex = androidx.compose.ui.graphics.Color(0xFF00E5FF),
                        category = "Casting",
                        rating = 5.0f,
                        duration = "Live",
                        releaseYear = 2024,
                        synopsis = "Streaming via Mobile Casting",
                        cast = listOf("Mobile Phone"),
                        streamUrl = command.extra
                    )
                }
            }
        }
    }
    "PLAYBACK" -> {
        // Playback values are upper-cased and forwarded as media key codes. Only STOP also changes
        // state.
        when (command.value.uppercase()) {
            "PLAY" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PLAY)
            }
            "PAUSE" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PAUSE)
            }
            "PLAY_PAUSE" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            }
            "FORWARD" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            }
            "REWIND" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_REWIND)
            }
            "STOP" -> {
                // STOP clears every player before sending the stop key, so the screen leaves
                // playback even if no view handles that key.
                fullScreenChannelPlaying.value = null
                fullScreenMoviePlaying.value = null
                activePlayTubePlaying.value = null
                activeShortSeriesPlaying.value = null
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_STOP)
            }
        }
    }
    "CHANNEL" -> {
        // Unlike CAST, CHANNEL values are not upper-cased. "next" falls through to the number
        // branch, where toIntOrNull returns null and nothing happens.
        if (command.value == "NEXT") {
            // When no channel is playing, or the playing one is not in the list, indexOfFirst
            // returns -1 and NEXT starts at index 0.
            val currentIndex = allChannels.indexOfFirst { it.id == fullScreenChannelPlaying.value?.id }
            // With 3 channels and index 2 playing, nextIdx wraps to 0. With index 0 playing, it
            // becomes 1.
            val nextIdx = if (currentIndex < allChannels.size - 1 && currentIndex >= 0) currentIndex + 1 else 0
            if (allChannels.isNotEmpty()) {
                fullScreenMoviePlaying.value = null
                activePlayTubePlaying.value = null
                activeShortSeriesPlaying.value = null
                fullScreenChannelPlaying.value = allChannels[nextIdx]
            }
        } else if (command.value == "PREV") {
            val currentIndex = allChannels.indexOfFirst { it.id == fullScreenChannelPlaying.value?.id }
            // PREV wraps the other way: from index 0, or from -1 when nothing matching is playing,
            // it goes to the last channel. On an empty list prevIdx is -1, but the check below
            // stops it from being used.
            val prevIdx = if (currentIndex > 0) currentIndex - 1 else allChannels.size - 1
            if (allChannels.isNotEmpty()) {
                fullScreenMoviePlaying.value = null
                activePlayTubePlaying.value = null
                activeShortSeriesPlaying.value = null
                fullScreenChannelPlaying.value = allChannels[prevIdx]
            }
        } else {
            // Any value other than NEXT or PREV is read as a channel number; text that is not a
            // number is ignored.
            val chNum = command.value.toIntOrNull()
            if (chNum != null && allChannels.isNotEmpty()) {
                // Match by channel number first, then by 1-based list position
                val targetChannel = allChannels.find { it.channelNumber == chNum } ?: allChannels.getOrNull(chNum - 1)
                // Example: "5" with no channel numbered 5 picks the fifth list entry. "0",
                // negative numbers and numbers past the list size find nothing through getOrNull
                // and change nothing.
                if (targetChannel != null) {
                    fullScreenMoviePlaying.value = null
                    activePlayTubePlaying.value = null
                    activeShortSeriesPlaying.value = null
                    fullScreenChannelPlaying.value = targetChannel
                }
            }
        }
    }
    "VOLUME" -> {
        // Adjusts the system music stream directly rather than sending a key, and FLAG_SHOW_UI
        // shows the system volume panel. MUTE toggles, so sending it twice restores the sound.
        when (command.value) {
            "UP" -> {
                audioManager?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_RAISE, android.media.AudioManager.FLAG_SHOW_UI)
            }
            "DOWN" -> {
                audioManager?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_LOWER, android.media.AudioManager.FLAG_SHOW_UI)
            }
            "MUTE" -> {
                audioManager?.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_TOGGLE_MUTE, android.media.AudioManager.FLAG_SHOW_UI)
            }
        }
    }
    "TEXT", "SEARCH" -> {
        // A non-blank value takes precedence over extra; if both are blank the command is ignored.
        val query = if (command.value.isNotBlank()) command.value else command.extra
        if (query.isNotBlank()) {
            // The search opens with the query already filled in, and all playback closes so the
            // search screen is visible.
            activeTvSearchQuery.value = query
            isSearchActive.value = true
            fullScreenChannelPlaying.value = null
            fullScreenMoviePlaying.value = null
            activePlayTubePlaying.value = null
            activeShortSeriesPlaying.value = null
        }
    }
    "SLEEP_TIMER" -> {
        // Only the toast text is set, with the value inserted as sent; this branch starts no timer
        // itself.
        pairingToastMessage.value = "⏳ TV Sleep Timer set for ${command.value} minutes"
    }
    "KEY" -> {
        // KEY values are matched exactly, with no change of case.
        when (command.value) {
            "UP" -> {
                // While a channel plays full screen, UP steps to the previous channel and DOWN to
                // the next, using the same wrap rules as CHANNEL PREV and NEXT. These steps do not
                // clear the other three players.
                if (fullScreenChannelPlaying.value != null && allChannels.isNotEmpty()) {
                    val currentIndex = allChannels.indexOfFirst { it.id == fullScreenChannelPlaying.value?.id }
                    val prevIdx = if (currentIndex > 0) currentIndex - 1 else allChannels.size - 1
                    fullScreenChannelPlaying.value = allChannels[prevIdx]
                } else {
                    // Moves Compose focus and also passes the matching D-pad code to
                    // injectTvKeyEvent, so a single UP leads to both calls.
                    focusManager.moveFocus(FocusDirection.Up)
                    injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_UP)
                }
            }
            "DOWN" -> {
                if (fullScreenChannelPlaying.value != null && allChannels.isNotEmpty()) {
                    val currentIndex = allChannels.indexOfFirst { it.id == fullScreenChannelPlaying.value?.id }
                    val nextIdx = if (currentIndex < allChannels.size - 1 && currentIndex >= 0) currentIndex + 1 else 0
                    fullScreenChannelPlaying.value = allChannels[nextIdx]
                } else {
                    focusManager.moveFocus(FocusDirection.Down)
                    injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_DOWN)
                }
            }
            "LEFT" -> {
                focusManager.moveFocus(FocusDirection.Left)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_LEFT)
            }
            "RIGHT" -> {
                focusManager.moveFocus(FocusDirection.Right)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            }
            "OK", "ENTER" -> {
                // Two codes are sent in order, centre first and then enter, for the same button
                // press.
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_CENTER)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_ENTER)
            }
            "BACK" -> {
                // BACK closes one layer per command, in order: channel, movie, PlayTube, short
                // series, movie detail, series detail, search, then any destination other than
                // Home. For example, a movie playing over an open series detail takes two BACKs to
                // close both. Only at Home with nothing open is KEYCODE_BACK sent.
                if (fullScreenChannelPlaying.value != null) {
                    fullScreenChannelPlaying.value = null
                } else if (fullScreenMoviePlaying.value != null) {
                    fullScreenMoviePlaying.value = null
                } else if (activePlayTubePlaying.value != null) {
                    activePlayTubePlaying.value = null
                } else if (activeShortSeriesPlaying.value != null) {
                    activeShortSeriesPlaying.value = null
                } else if (selectedMovieForDetail.value != null) {
                    selectedMovieForDetail.value = null
                } else if (selectedSeriesForDetail.value != null) {
                    selectedSeriesForDetail.value = null
                } else if (isSearchActive.value) {
                    isSearchActive.value = false
                } else if (currentDestination.value != TvNavDestination.HOME) {
                    currentDestination.value = TvNavDestination.HOME
                } else {
                    injectTvKeyEvent(activity, KeyEvent.KEYCODE_BACK)
                }
            }
            "HOME" -> {
                // Unlike BACK, HOME leaves detail selections and the search state as they are and
                // changes only the players and the destination.
                fullScreenChannelPlaying.value = null
                fullScreenMoviePlaying.value = null
                activePlayTubePlaying.value = null
                activeShortSeriesPlaying.value = null
                currentDestination.value = TvNavDestination.HOME
            }
            "MENU" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_MENU)
            "VOL_UP" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_UP)
            "VOL_DOWN" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
            "VOL_MUTE", "MUTE" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_MUTE)
            "CH_UP", "CHANNEL_UP" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_CHANNEL_UP)
            "CH_DOWN", "CHANNEL_DOWN" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_CHANNEL_DOWN)
            "PLAY" -> {
                // PLAY, PAUSE and PLAY_PAUSE all send the same pair: the play-pause toggle, then
                // the centre key.
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            }
            "PAUSE" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            }
            "PLAY_PAUSE" -> {
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                injectTvKeyEvent(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            }
            "NEXT", "FORWARD" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            "PREV", "REWIND" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_MEDIA_REWIND)
            "SEARCH" -> isSearchActive.value = true
            "POWER" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_POWER)
            "INPUT" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_TV_INPUT)
            "VOLUME_UP" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_UP)
            "VOLUME_DOWN" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
            "VOLUME_MUTE" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_VOLUME_MUTE)
            "SUBTITLE", "CC" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_CAPTIONS)
            "ASPECT_RATIO", "ZOOM" -> injectTvKeyEvent(activity, KeyEvent.KEYCODE_WINDOW)
            else -> {
                // Any other value is used only if it parses as a single digit. "10", "-1" and "A"
                // are ignored.
                val numVal = command.value.toIntOrNull()
                if (numVal != null && numVal in 0..9) {
                    // Digits map onto KEYCODE_0..KEYCODE_9
                    injectTvKeyEvent(activity, KeyEvent.KEYCODE_0 + numVal)
                }
            }
        }
    }
}

}
}
