package com.almerix.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EduCourse
import com.example.data.EduLecture
import com.example.data.Episode
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.ShortSeries
import com.example.data.StreamingViewModel
import com.example.data.WatchContextState
import com.almerix.tv.components.TvNavDestination

// This file holds part of the main activity's top-level code: the callbacks for the
// TV shell's course, movie, series and live channel screens, and the animated badge.
// Members used here that are declared in other parts of the file:
//   fun MutableState<Movie?>.getPlayingMovie(): Movie?
//   fun MutableState<Boolean>.setBadgeVisible(visible: Boolean)
//   fun MutableState<TvNavDestination>.setDestination(destination: TvNavDestination)
//   fun MutableState<Movie?>.setSelectedMovie(movie: Movie?)
//   fun MutableState<Series?>.setSelectedSeries(series: Series?)
//   fun MutableState<LiveChannel?>.setLiveChannel(channel: LiveChannel?)
//   fun MutableState<Movie?>.setPlayingMovie(movie: Movie?)
//   fun MutableState<ShortSeries?>.setShortSeries(series: ShortSeries?)
//   fun MutableState<PlayTubeVideo?>.setPlayTubeVideo(video: PlayTubeVideo?)

@Composable
fun AnimatedBadge(badgeText: MutableState<String?>) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color(0xEE14141E),
        border = BorderStroke(1.5.dp, Color(0xFF00E676)),
        shadowElevation = 16.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Small circle before the text
            Box(modifier = Modifier.size(10.dp).background(Color(0xFF00E676), CircleShape))
            Text(
                text = badgeText.value ?: "",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

fun onLessonPicked(activePlayTubeVideo: MutableState<PlayTubeVideo?>, playingMovieState: MutableState<Movie?>, course: EduCourse, lecture: EduLecture) {
    val url = lecture.videoUrl.trim()
    // Links containing "youtube.com" or "youtu.be", in any case, go to the PlayTube player. Every
    // other link is wrapped as a Movie for the movie player. The URL is trimmed first, so
    // surrounding spaces neither block the match nor reach either player.
    if (url.contains("youtube.com", ignoreCase = true) || url.contains("youtu.be", ignoreCase = true)) {
        // The title joins course and lecture, e.g. "Kotlin Basics • Loops".
        val ytVideo = PlayTubeVideo(
            id = lecture.id,
            title = "${course.title} • ${lecture.title}",
            creatorName = course.instructorName,
            description = "Course Lesson: ${course.title}",
            tag = "Course",
            duration = lecture.duration,
            views = "Lesson",
            videoUrl = url,
            category = "Education",
            posterUrl = course.posterUrl
        )
        activePlayTubeVideo.setPlayTubeVideo(ytVideo)
    } else {
        // The lecture id becomes the movie id, so progress for this lesson is stored under the
        // lecture's id.
        val pseudoMovie = Movie(
            id = lecture.id,
            title = "${lecture.title} (${course.title})",
            colorAccent = Color(0xFF8B42F5),
            category = "SwapnoLearn",
            rating = course.rating,
            duration = lecture.duration,
            releaseYear = 2026,
            description = "Course: ${course.title} • Instructor: ${course.instructorName}",
            cast = listOf(course.instructorName),
            videoUrl = url
        )
        playingMovieState.setPlayingMovie(pseudoMovie)
    }
}

fun onMoviePicked(selectedMovie: MutableState<Movie?>, movie: Movie) { selectedMovie.setSelectedMovie(movie) }

/**
 * After logging out, navigation always returns to HOME.
 */
fun onLogOut(vm: StreamingViewModel, currentDestination: MutableState<TvNavDestination>) {
    vm.logOut()
    currentDestination.setDestination(TvNavDestination.HOME)
}

fun clearPlayTubeVideo(activePlayTubeVideo: MutableState<PlayTubeVideo?>) { activePlayTubeVideo.setPlayTubeVideo(null) }
fun onToggleFavoriteChannel(vm: StreamingViewModel, channel: LiveChannel) { vm.toggleFavoriteChannel(channel.id) }
/**
 * The local state is set before the view model is told, so the screen shows the channel whatever
 * the view model then does.
 */
fun onChannelSelected(vm: StreamingViewModel, currentLiveChannel: MutableState<LiveChannel?>, channel: LiveChannel) { currentLiveChannel.setLiveChannel(channel); vm.selectLiveChannel(channel) }
fun clearLiveChannel(currentLiveChannel: MutableState<LiveChannel?>) { currentLiveChannel.setLiveChannel(null) }

/**
 * Assumes a movie is playing: the !! throws a NullPointerException if the playing-movie state is
 * null. Progress is stored against that movie's id.
 */
fun onPlaybackProgress(state: WatchContextState, playingMovieState: MutableState<Movie?>, progress: Float, currentTimeMs: Long, durationMs: Long) { val selected = playingMovieState.getPlayingMovie()!!; state.updateContinueWatchingProgress(selected.id, progress) }

fun clearPlayingMovie(playingMovieState: MutableState<Movie?>) { playingMovieState.setPlayingMovie(null) }
fun clearShortSeries(selectedShortSeries: MutableState<ShortSeries?>) { selectedShortSeries.setShortSeries(null) }

fun onNextMovie(selectedMovie: MutableState<Movie?>, nextMovie: Movie) { selectedMovie.setSelectedMovie(nextMovie) }

/**
 * Playing a movie clears its detail selection first.
 */
fun playMovie(movie: Movie, selectedMovie: MutableState<Movie?>, playingMovieState: MutableState<Movie?>) { selectedMovie.setSelectedMovie(null); playingMovieState.setPlayingMovie(movie) }

fun onToggleWatchlist(state: WatchContextState, movie: Movie) { state.toggleWatchlist(movie) }

fun clearSelectedMovie(state: MutableState<Movie?>) { state.setSelectedMovie(null) }
fun clearSelectedSeries(state: MutableState<Series?>) { state.setSelectedSeries(null) }

fun onEpisodePicked(series: Series, selectedSeries: MutableState<Series?>, playingMovieState: MutableState<Movie?>, episode: Episode) {
    val pseudoMovie = Movie(
        id = if (episode.id.startsWith("mb_") || episode.id.contains("_s")) episode.id else "${series.id}_s${episode.season}_e${episode.episodeNumber}",
        title = "${series.title} - S${episode.season}E${episode.episodeNumber}: ${episode.title}",
        colorAccent = series.colorAccent,
        category = series.category,
        rating = series.rating,
        duration = episode.duration,
        releaseYear = 2024,
        description = "Playing Season ${episode.season} Episode ${episode.episodeNumber} of ${series.title}.",
        cast = series.cast,
        videoUrl = episode.streamUrl
    )
    // The series selection is cleared before playback starts, as playMovie does for movies, so the
    // detail state and the player state are not both set.
    selectedSeries.setSelectedSeries(null)
    playingMovieState.setPlayingMovie(pseudoMovie)
}

fun hideBadge(badgeVisible: MutableState<Boolean>) { badgeVisible.setBadgeVisible(false) }
