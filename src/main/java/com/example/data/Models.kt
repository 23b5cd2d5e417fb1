/*
 * Immutable data classes carry catalog, account and home-screen records between the gateway and
 * Supabase parsers in StreamingViewModel and the screens that show them. Most fields have
 * defaults, so a parser can fill in only what a record supplies and leave the rest blank, zero or
 * empty. Child lists nest inside their parents: Episode in Series, ShortEpisode in ShortSeries,
 * EduLecture in EduCourse, and Movie in PrioritySection and CarouselItem. Every property is a val,
 * so a changed record is a new instance made with copy.
 */
package com.example.data

import androidx.compose.ui.graphics.Color

/**
 * A catalog film. Entries whose ids begin with "mb_" are built from the external catalog, and
 * their streamUrl is a gateway-relative downloads path with a subject_id query.
 */
data class Movie(
    val id: String,
    val title: String,
    val imgUrl: String = "",
    val dominantColorHex: Color = Color(0xFFE50914),
    val category: String = "",
    val rating: Float = 0f,
    val duration: String = "",
    val releaseYear: Int = 0,
    val synopsis: String = "",
    val cast: List<String> = emptyList(),
    val streamUrl: String = "",
    val trailerUrl: String = ""
)

/**
 * season and episodeNumber both default to 1, so an episode parsed without them reads as the first
 * episode of season one.
 */
data class Episode(
    val id: String,
    val title: String,
    val streamUrl: String = "",
    val season: Int = 1,
    val episodeNumber: Int = 1,
    val duration: String = ""
)

/**
 * seasonsCount is stored on its own; nothing here derives it from episodes or keeps the two in
 * step.
 */
data class Series(
    val id: String,
    val title: String,
    val imgUrl: String = "",
    val colorAccent: Color = Color(0xFFE50914),
    val category: String = "",
    val rating: Float = 0f,
    val synopsis: String = "",
    val cast: List<String> = emptyList(),
    val seasonsCount: Int = 1,
    val episodes: List<Episode> = emptyList()
)

/**
 * loadLiveChannels orders channels by channelNumber, so a channel left at the default 0 sorts
 * ahead of numbered ones; streamUrlsFallback holds extra addresses alongside streamUrl.
 */
data class LiveChannel(
    val id: String,
    val name: String,
    val dominantColor: Color = Color(0xFF1E88E5),
    val category: String = "",
    val country: String = "",
    val quality: String = "",
    val description: String = "",
    val currentProgram: String = "",
    val nextProgram: String = "",
    val progress: Float = 0f,
    val streamUrlsFallback: List<String> = emptyList(),
    val logoUrl: String = "",
    val streamUrl: String = "",
    val channelNumber: Int = 0,
    val language: String = "",
    val startTime: String = ""
)

/**
 * views, duration and date are kept as display text, not numbers; the view model merges lists of
 * these by id, so a repeated id keeps a single entry.
 */
data class PlayTubeVideo(
    val id: String,
    val channelId: String = "",
    val channelName: String = "",
    val title: String,
    val description: String = "",
    val duration: String = "",
    val views: String = "",
    val streamUrl: String = "",
    val category: String = "",
    val thumbnailUrl: String = "",
    val date: String = ""
)

/**
 * url is null when the gateway sent a blank url. Through displayResolution, " 720 " becomes
 * "720p", "HD" stays "HD", and a blank resolution falls back to sourceName.
 */
data class StreamSource(
    val sourceName: String,
    val resolution: String = "",
    val format: String = "",
    val url: String? = null
) {
    /** The label shown in the server list, e.g. "1080p"; a bare number gets a "p". */
    val displayResolution: String
        get() = resolution.trim().let { r -> if (r.isNotEmpty() && r.all { it.isDigit() }) "${r}p" else r.ifBlank { sourceName } }
}

data class CaptionTrack(
    val id: String,
    val languageCode: String = "",
    val languageName: String = "",
    val url: String = "",
    val format: String = "vtt"
)

/**
 * likesCount is display text that defaults to "0"; whether the user liked an episode is kept
 * apart, as a set of episode ids in the view model.
 */
data class ShortEpisode(
    val id: String,
    val seriesId: String = "",
    val seriesTitle: String = "",
    val episodeNumber: Int = 1,
    val title: String = "",
    val videoUrl: String = "",
    val thumbnailUrl: String = "",
    val likesCount: String = "0"
)

/**
 * totalEpisodes is stored apart from episodes; nothing here keeps it equal to episodes.size.
 */
data class ShortSeries(
    val id: String,
    val title: String,
    val category: String = "",
    val coverUrl: String = "",
    val synopsis: String = "",
    val studio: String = "",
    val rating: Float = 0f,
    val totalEpisodes: Int = 0,
    val episodes: List<ShortEpisode> = emptyList()
)

data class EduLecture(
    val id: String,
    val title: String,
    val videoUrl: String = "",
    val duration: String = ""
)

/**
 * lectures hold the playable videos of the course; isEnrolled defaults to false.
 */
data class EduCourse(
    val id: String,
    val title: String,
    val instructorName: String = "",
    val posterUrl: String = "",
    val rating: Float = 0f,
    val category: String = "",
    val isEnrolled: Boolean = false,
    val lectures: List<EduLecture> = emptyList()
)

/**
 * loadProfilesFromSupabase matches the signed-in user value against phone as well as email, so
 * either field can pick out this row.
 */
data class UserProfile(
    val id: String,
    val name: String,
    val email: String = "",
    val phone: String = ""
)

data class NotificationItem(
    val id: String,
    val title: String = "",
    val message: String = "",
    val isRead: Boolean = false
)

/** One hero entry of the home layout; `movie` is set when the gateway joined it to a catalog movie. */
data class CarouselItem(
    val id: String,
    val title: String = "",
    val active: Boolean = true,
    val category: String = "",
    val synopsis: String = "",
    val movie: Movie? = null,
    val content_id: String = "",
    val backdropUrl: String = "",
    val imageUrl: String = "",
    val rating: String = "",
    val duration: String = "",
    val releaseYear: Int = 0,
    val streamUrl: String = "",
    val badge: String = ""
)

/**
 * A titled row of movies in the home layout.
 */
data class PrioritySection(
    val title: String,
    val items: List<Movie> = emptyList()
)

/**
 * Every part defaults to empty, so a layout without a section still carries the others; the view
 * model holds null until the first load succeeds.
 */
data class HomeLayout(
    val carousel: List<CarouselItem> = emptyList(),
    val top10: List<Movie> = emptyList(),
    val prioritySections: List<PrioritySection> = emptyList()
)

/** A match of the gateway's sports hub as the home screen shows it. */
data class LiveMatch(
    val id: String,
    val title: String = "",
    val team1: String = "",
    val team2: String = "",
    val team1Logo: String = "",
    val team1Score: String = "",
    val team2Score: String = "",
    val tournament: String = "",
    val sport: String = "",
    val startTime: String = "",
    val status: String = "",
    val bannerUrl: String = "",
    val streamUrl: String = ""
)

/**
 * mediaId defaults to id when it is not given; syncLocalDataToCloud writes id as media_id,
 * together with progress, positionMs and durationMs.
 */
data class ContinueWatchingItem(
    val id: String,
    val mediaId: String = id,
    val title: String = "",
    val imageUrl: String = "",
    val subtitle: String = "",
    val durationText: String = "",
    val progress: Float = 0f,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L
)

/** One hit of the external (MovieBox-style) catalog search. */
data class CloudSearchItem(
    val id: String,
    val title: String,
    val posterUrl: String = "",
    val genre: String = "",
    val durationFormatted: String = "",
    val year: String = ""
)

/** The second value of resolveMovieBoxWebStreams. */
data class MovieBoxStreamInfo(
    val captions: List<CaptionTrack> = emptyList()
)

/**
 * The start screen is MAIN_HUB when the stored login flag is set and LOGIN otherwise; logout
 * returns to LOGIN.
 */
enum class AppDestination {
    LOGIN,
    MAIN_HUB
}
