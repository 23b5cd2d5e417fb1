package com.almerix.tv

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import com.example.data.EduCourse
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.ShortSeries
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvNavDestination

// Compose state readers and writers for the TV app shell, the TV key-event injector,
// and the click and back-press handlers that use them.

fun currentDestination(state: MutableState<TvNavDestination>): TvNavDestination = state.value

private fun isOverlayOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOverlayOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

/**
 * Sends a full key press (down then up) on the UI thread. A null activity does nothing, and any
 * exception is swallowed, so callers get no signal of failure.
 */
fun injectTvKeyEvent(activity: Activity?, keyCode: Int) {
    try {
        val downEvent = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val upEvent = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        if (activity != null) {
            activity.runOnUiThread {
                val decorView = activity.window?.decorView
                // Gives the decor view focus when nothing has it, so the dispatched keys have a
                // target.
                if (activity.currentFocus == null && decorView != null) {
                    decorView.requestFocus()
                }
                val downHandled = activity.dispatchKeyEvent(downEvent)
                val upHandled = activity.dispatchKeyEvent(upEvent)
                // If the activity leaves either half of the press unhandled, both halves are sent
                // again straight to the decor view.
                if (!downHandled || !upHandled) {
                    if (decorView != null) {
                        decorView.dispatchKeyEvent(downEvent)
                    }
                    if (decorView != null) {
                        decorView.dispatchKeyEvent(upEvent)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Key injection failures are ignored
    }
}

fun movieSelection(state: MutableState<Movie?>): Movie? = state.value

fun seriesSelection(state: MutableState<Series?>): Series? = state.value

fun liveChannelSelection(state: MutableState<LiveChannel?>): LiveChannel? = state.value

fun previewMovieSelection(state: MutableState<Movie?>): Movie? = state.value

fun shortSeriesSelection(state: MutableState<ShortSeries?>): ShortSeries? = state.value

fun playTubeSelection(state: MutableState<PlayTubeVideo?>): PlayTubeVideo? = state.value

fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

fun setSettingsOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun currentQuery(state: MutableState<String>): String = state.value

private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

fun currentLabel(state: MutableState<String>): String = state.value

fun handleBackPress(
    onExit: () -> Unit,
    playTubeState: MutableState<PlayTubeVideo?>,
    shortSeriesState: MutableState<ShortSeries?>,
    liveChannelState: MutableState<LiveChannel?>,
    previewMovieState: MutableState<Movie?>,
    movieState: MutableState<Movie?>,
    seriesState: MutableState<Series?>,
    settingsOpenState: MutableState<Boolean>,
    destinationState: MutableState<TvNavDestination>
) {
    // Each back press closes one layer, checked in this order: PlayTube video, short series, live
    // channel, preview movie, movie, series, settings overlay, then a non-home destination. onExit
    // runs only at HOME with none of these open. Reordering the branches changes which layer
    // closes first.
    when {
        playTubeSelection(playTubeState) != null -> setPlayTubeSelection(playTubeState, null)
        shortSeriesSelection(shortSeriesState) != null -> setShortSeriesSelection(shortSeriesState, null)
        liveChannelSelection(liveChannelState) != null -> setLiveChannelSelection(liveChannelState, null)
        previewMovieSelection(previewMovieState) != null -> setPreviewMovieSelection(previewMovieState, null)
        movieSelection(movieState) != null -> setMovieSelection(movieState, null)
        seriesSelection(seriesState) != null -> setSeriesSelection(seriesState, null)
        isSettingsOpen(settingsOpenState) -> setSettingsOpen(settingsOpenState, false)
        currentDestination(destinationState) != TvNavDestination.HOME -> navigateTo(destinationState, TvNavDestination.HOME)
        else -> onExit()
    }
}

/**
 * Sets the new destination and also clears the settings overlay, so the overlay cannot stay open
 * over the new screen.
 */
fun navigateAndCloseSettings(destinationState: MutableState<TvNavDestination>, settingsOpenState: MutableState<Boolean>, dest: TvNavDestination) {
    navigateTo(destinationState, dest)
    setSettingsOpen(settingsOpenState, false)
}

// --- Event handlers used by the shell ---
fun onOverlayChanged(overlayState: MutableState<Boolean>, isOpen: Boolean) {
    setOverlayOpen(overlayState, isOpen)
}

/**
 * This sets the settings overlay flag. The menu and shortcut versions below navigate to the
 * SETTINGS destination, so back-press handling differs between them.
 */
fun openSettings(settingsOpenState: MutableState<Boolean>) {
    setSettingsOpen(settingsOpenState, true)
}

fun openSettingsFromMenu(destinationState: MutableState<TvNavDestination>) {
    navigateTo(destinationState, TvNavDestination.SETTINGS)
}

fun openSettingsFromShortcut(destinationState: MutableState<TvNavDestination>) {
    navigateTo(destinationState, TvNavDestination.SETTINGS)
}

fun openSearch(searchState: MutableState<Boolean>) {
    setSearchOpen(searchState, true)
}

fun selectMovie(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectMovieFromRow(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectSeries(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectLiveChannel(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectPreviewMovie(previewMovieState: MutableState<Movie?>, movie: Movie) {
    setPreviewMovieSelection(previewMovieState, movie)
}

fun onCategorySelected(
    model: StreamingViewModel,
    shortSeriesState: MutableState<ShortSeries?>,
    destinationState: MutableState<TvNavDestination>,
    title: String
) {
    // Titles must match exactly, including case. Any other title, even a near miss, falls through
    // to MOVIES.
    when (title) {
        "TV Series" -> navigateTo(destinationState, TvNavDestination.TV_SERIES)
        "Shorts Series" -> {
            // Opens the first short series directly. With an empty list there is nothing to open,
            // so it navigates to PLAYTUBE.
            val firstDrama = model.shortSeriesList.value.firstOrNull()
            if (firstDrama != null) {
                setShortSeriesSelection(shortSeriesState, firstDrama)
            } else {
                navigateTo(destinationState, TvNavDestination.PLAYTUBE)
            }
        }
        "Live Channels" -> navigateTo(destinationState, TvNavDestination.LIVE_TV)
        "Trending Movies" -> navigateTo(destinationState, TvNavDestination.MOVIES)
        "Top Picks" -> navigateTo(destinationState, TvNavDestination.MOVIES)
        "Continue Watching" -> navigateTo(destinationState, TvNavDestination.MY_LIST)
        else -> navigateTo(destinationState, TvNavDestination.MOVIES)
    }
}

fun selectShortSeries(shortSeriesState: MutableState<ShortSeries?>, series: ShortSeries) {
    setShortSeriesSelection(shortSeriesState, series)
}

fun selectLiveChannelFromGrid(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectMovieFromGrid(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectSeriesFromGrid(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectPlayTubeVideo(playTubeState: MutableState<PlayTubeVideo?>, video: PlayTubeVideo) {
    setPlayTubeSelection(playTubeState, video)
}

fun onPrimaryChannelSelected(
    model: StreamingViewModel,
    playTubeState: MutableState<PlayTubeVideo?>,
    liveChannelState: MutableState<LiveChannel?>,
    primaryChannel: LiveChannel,
    serverChannels: List<LiveChannel>
) {
    // Case-insensitive substring match, so any URL containing either host opens in the PlayTube
    // player, not the live player.
    if (primaryChannel.streamUrl.contains("youtube.com", ignoreCase = true) || primaryChannel.streamUrl.contains("youtu.be", ignoreCase = true)) {
        setPlayTubeSelection(
            playTubeState,
            PlayTubeVideo(
                id = primaryChannel.id,
                channelId = primaryChannel.name,
                channelName = primaryChannel.currentProgram.ifBlank { "ExampleTV Sports" },
                title = "${primaryChannel.name} Live Sports Feed",
                description = "Live",
                duration = "LIVE",
                views = "Now",
                streamUrl = primaryChannel.streamUrl,
                category = "Sports",
                thumbnailUrl = primaryChannel.logoUrl,
            )
        )
        // YouTube channels end here. They never set the live selection or touch the server
        // options.
        return
    }

    setLiveChannelSelection(liveChannelState, primaryChannel)
    // An empty server list skips the call, so the model's existing options stay as they are.
    if (serverChannels.isNotEmpty()) {
        // Each option is a (name, streamUrl) pair, in the order of serverChannels.
        model.setSportsServerOptions(serverChannels.map { it.name to it.streamUrl })
    }
}

fun onCourseSelected(course: EduCourse) {
    // No action on course selection
}

/**
 * Search results for movies go to the preview selection, not the movie selection that grid and row
 * clicks set.
 */
fun selectMovieFromSearch(previewMovieState: MutableState<Movie?>, movie: Movie) {
    setPreviewMovieSelection(previewMovieState, movie)
}

fun selectSeriesFromSearch(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectLiveChannelFromSearch(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectPlayTubeFromSearch(playTubeState: MutableState<PlayTubeVideo?>, video: PlayTubeVideo) {
    setPlayTubeSelection(playTubeState, video)
}

/**
 * The label is not used. Every call lands on LEARN.
 */
fun openLearn(destinationState: MutableState<TvNavDestination>, label: String) {
    navigateTo(destinationState, TvNavDestination.LEARN)
}
