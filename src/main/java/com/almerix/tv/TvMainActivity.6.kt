package com.almerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.CaptionTrack
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.NotificationItem
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.ShortSeries
import com.example.data.StreamSource
import com.example.data.TvDeviceLinkManager
import com.example.data.UserProfile
import com.almerix.tv.components.TvNavDestination

/**
 * Reading value during composition subscribes the caller, so a later write to this state
 * recomposes it.
 */
private fun readPlaybackText(state: MutableState<String>): String = state.value

private fun readCaptionTracks(state: MutableState<List<CaptionTrack>>): List<CaptionTrack> = state.value

private fun readStreamSources(state: MutableState<List<StreamSource>>): List<StreamSource> = state.value

private fun readPlaybackFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaybackFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaybackTitle(state: MutableState<String>): String = state.value

private fun readPlaybackCounter(state: MutableIntState): Int = state.intValue

private fun readPlayTubeVideo(state: MutableState<PlayTubeVideo>): PlayTubeVideo = state.value

/**
 * Reads and then writes intValue, so the counter goes from n to n + 1; at Int.MAX_VALUE it wraps
 * to Int.MIN_VALUE.
 */
private fun incrementPlaybackCounter(state: MutableIntState) {
    setPlaybackCounter(state, readPlaybackCounter(state) + 1)
}

private fun setDestination(state: MutableState<TvNavDestination>, destination: TvNavDestination) {
    state.value = destination
}

private fun setSelectedMovie(state: MutableState<Movie>, movie: Movie) {
    state.value = movie
}

private fun setSelectedSeries(state: MutableState<Series>, series: Series) {
    state.value = series
}

private fun setSelectedChannel(state: MutableState<LiveChannel>, channel: LiveChannel) {
    state.value = channel
}

private fun setPlayingMovie(state: MutableState<Movie>, movie: Movie) {
    state.value = movie
}

private fun setSelectedShortSeries(state: MutableState<ShortSeries>, series: ShortSeries) {
    state.value = series
}

private fun setSelectedPlayTubeVideo(state: MutableState<PlayTubeVideo>, video: PlayTubeVideo) {
    state.value = video
}

private fun setShellText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Takes read-only State, so callers cannot write through it, and any State, including derived
 * ones, can be passed.
 */
private fun readUserProfile(state: State<UserProfile>): UserProfile = state.value

private fun readShellText(state: State<String>): String = state.value

private fun readMovies(state: State<List<Movie>>): List<Movie> = state.value

private fun readLiveChannels(state: State<List<LiveChannel>>): List<LiveChannel> = state.value

private fun readShellFlag(state: State<Boolean>): Boolean = state.value

private fun readTvHostInfo(state: State<TvDeviceLinkManager.TvHostInfo>): TvDeviceLinkManager.TvHostInfo = state.value

private fun setShellMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readNotifications(state: State<List<NotificationItem>>): List<NotificationItem> = state.value

private fun readStringSet(state: State<Set<String>>): Set<String> = state.value

private fun readMovieList(state: State<List<Movie>>): List<Movie> = state.value

private fun setPlaybackText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCaptionTracks(state: MutableState<List<CaptionTrack>>, list: List<CaptionTrack>) {
    state.value = list
}

private fun setStreamSources(state: MutableState<List<StreamSource>>, list: List<StreamSource>) {
    state.value = list
}

private fun setPlaybackTitle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes intValue rather than value on MutableIntState, which keeps the Int unboxed.
 */
private fun setPlaybackCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPlayTubeVideo(state: MutableState<PlayTubeVideo>, video: PlayTubeVideo) {
    state.value = video
}

/**
 * Returns -value, so 7 becomes -7 and 0 stays 0; Int.MIN_VALUE has no positive counterpart and
 * comes back unchanged.
 */
private fun negateFirst(value: Int): Int = -value

/**
 * Same arithmetic as negateFirst, including the Int.MIN_VALUE case.
 */
private fun negateSecond(value: Int): Int = -value
