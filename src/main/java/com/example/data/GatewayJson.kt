/*
 * Each parser maps one JSON object onto a model field by field. The id is read with getString, so
 * it must be present; every other field uses opt reads that fall back to an empty string, zero, a
 * stated default or an empty list. Nested arrays go through objects(), which skips entries that
 * are not objects and drops any element whose parser throws, so one bad episode or carousel item
 * is left out instead of failing its parent. movieToJson writes a movie with the same keys
 * parseMovie reads.
 */
package com.example.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONObject

// org.json readers for the gateway's and Supabase's JSON (snake_case keys) into the models.

internal fun parseColor(hex: String, fallback: Color): Color = runCatching {
    // Android's parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names. A blank or
    // malformed string throws, and runCatching turns that into the fallback.
    Color(android.graphics.Color.parseColor(hex.trim()))
}.getOrDefault(fallback)

internal fun JSONObject.strings(key: String): List<String> {
    // A missing key or a value that is not an array gives an empty list, and blank entries are
    // dropped. For example, ["a", "", "b"] becomes [a, b].
    val arr = optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
}

internal fun <T> JSONArray?.objects(parse: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    // A null array gives an empty list. Entries that are not objects, and entries whose parse
    // throws (for example, a missing id), are skipped, and the rest keep their order.
    return (0 until length()).mapNotNull { i -> optJSONObject(i)?.let { runCatching { parse(it) }.getOrNull() } }
}

/**
 * A missing id makes getString throw a JSONException. Through objects() that movie is skipped, but
 * a direct call passes the exception to its caller.
 */
internal fun parseMovie(o: JSONObject) = Movie(
    id = o.getString("id"),
    title = o.optString("title"),
    imgUrl = o.optString("img_url"),
    dominantColorHex = parseColor(o.optString("color"), Color(0xFFE50914)),
    category = o.optString("category"),
    rating = o.optDouble("rating", 0.0).toFloat(),
    duration = o.optString("duration"),
    releaseYear = o.optInt("release_year", 0),
    synopsis = o.optString("synopsis"),
    cast = o.strings("cast"),
    streamUrl = o.optString("stream_url"),
    trailerUrl = o.optString("trailer_url")
)

/**
 * The colour is written as eight hex digits including alpha, which parseColor reads back. For
 * example, opaque red ARGB 0xFFFF0000 becomes "#FFFF0000", because %X prints the negative Int as
 * unsigned.
 */
internal fun movieToJson(m: Movie): JSONObject = JSONObject()
    .put("id", m.id).put("title", m.title).put("img_url", m.imgUrl)
    .put("color", String.format("#%08X", m.dominantColorHex.toArgb()))
    .put("category", m.category).put("rating", m.rating.toDouble()).put("duration", m.duration)
    .put("release_year", m.releaseYear).put("synopsis", m.synopsis).put("cast", JSONArray(m.cast))
    .put("stream_url", m.streamUrl).put("trailer_url", m.trailerUrl)

/**
 * seasonsCount defaults to 1, and each episode defaults to season 1, episode 1, when those keys
 * are absent.
 */
internal fun parseSeries(o: JSONObject) = Series(
    id = o.getString("id"),
    title = o.optString("title"),
    imgUrl = o.optString("img_url"),
    colorAccent = parseColor(o.optString("color"), Color(0xFFE50914)),
    category = o.optString("category"),
    rating = o.optDouble("rating", 0.0).toFloat(),
    synopsis = o.optString("synopsis"),
    cast = o.strings("cast"),
    seasonsCount = o.optInt("seasons_count", 1),
    episodes = o.optJSONArray("episodes").objects { e ->
        Episode(
            id = e.getString("id"),
            title = e.optString("title"),
            streamUrl = e.optString("stream_url"),
            season = e.optInt("season", 1),
            episodeNumber = e.optInt("episode_number", 1),
            duration = e.optString("duration")
        )
    }
)

/**
 * A channel without "stream_urls_fallback" gets an empty fallback list, and channelNumber defaults
 * to 0.
 */
internal fun parseChannel(o: JSONObject) = LiveChannel(
    id = o.getString("id"),
    name = o.optString("name"),
    dominantColor = parseColor(o.optString("color"), Color(0xFF1E88E5)),
    category = o.optString("category"),
    country = o.optString("country"),
    quality = o.optString("quality"),
    description = o.optString("description"),
    currentProgram = o.optString("current_program"),
    nextProgram = o.optString("next_program"),
    progress = o.optDouble("progress", 0.0).toFloat(),
    streamUrlsFallback = o.strings("stream_urls_fallback"),
    logoUrl = o.optString("logo_url"),
    streamUrl = o.optString("stream_url"),
    channelNumber = o.optInt("channel_number", 0)
)

internal fun parseShortSeries(o: JSONObject): ShortSeries {
    val id = o.getString("id")
    val title = o.optString("title")
    // Each episode copies the parent's id and title, so an episode can name its series without a
    // lookup.
    val episodes = o.optJSONArray("episodes").objects { e ->
        ShortEpisode(
            id = e.getString("id"),
            seriesId = id,
            seriesTitle = title,
            episodeNumber = e.optInt("episode_number", 1),
            title = e.optString("title"),
            videoUrl = e.optString("video_url"),
            thumbnailUrl = e.optString("thumbnail_url"),
            likesCount = e.optString("likes_count", "0")
        )
    }
    // totalEpisodes falls back to the number of episodes that parsed. For example, 8 entries with
    // one missing its id give 7 when "total_episodes" is absent.
    return ShortSeries(
        id = id,
        title = title,
        category = o.optString("category"),
        coverUrl = o.optString("cover_url"),
        synopsis = o.optString("synopsis"),
        studio = o.optString("studio"),
        rating = o.optDouble("rating", 0.0).toFloat(),
        totalEpisodes = o.optInt("total_episodes", episodes.size),
        episodes = episodes
    )
}

internal fun parsePlayTube(o: JSONObject) = PlayTubeVideo(
    id = o.getString("id"),
    channelId = o.optString("channel_id"),
    channelName = o.optString("channel_name"),
    title = o.optString("title"),
    description = o.optString("description"),
    duration = o.optString("duration"),
    views = o.optString("views"),
    streamUrl = o.optString("stream_url"),
    category = o.optString("category"),
    thumbnailUrl = o.optString("thumbnail_url")
)

/**
 * Lecture fields are passed by position in the order id, title, video URL, duration; a lecture
 * without an id is dropped by objects().
 */
internal fun parseCourse(o: JSONObject) = EduCourse(
    id = o.getString("id"),
    title = o.optString("title"),
    instructorName = o.optString("instructor_name"),
    posterUrl = o.optString("poster_url"),
    rating = o.optDouble("rating", 0.0).toFloat(),
    category = o.optString("category"),
    isEnrolled = o.optBoolean("is_enrolled", false),
    lectures = o.optJSONArray("lectures").objects { l ->
        EduLecture(l.getString("id"), l.optString("title"), l.optString("video_url"), l.optString("duration"))
    }
)

internal fun parseProfile(o: JSONObject) = UserProfile(
    id = o.getString("id"),
    name = o.optString("name"),
    email = o.optString("email"),
    phone = o.optString("phone")
)

/**
 * Like the other parsers, this one needs "id" and defaults every other field to an empty string.
 */
internal fun parseLiveMatch(o: JSONObject) = LiveMatch(
    id = o.getString("id"),
    title = o.optString("title"),
    team1 = o.optString("team1"),
    team2 = o.optString("team2"),
    team1Logo = o.optString("team1_logo"),
    team1Score = o.optString("team1_score"),
    team2Score = o.optString("team2_score"),
    tournament = o.optString("tournament"),
    sport = o.optString("sport"),
    startTime = o.optString("start_time"),
    status = o.optString("status"),
    bannerUrl = o.optString("banner_url"),
    streamUrl = o.optString("stream_url")
)

internal fun parseCloudItem(o: JSONObject) = CloudSearchItem(
    id = o.getString("id"),
    title = o.optString("title"),
    posterUrl = o.optString("poster_url"),
    genre = o.optString("genre"),
    durationFormatted = o.optString("duration"),
    year = o.optString("year")
)

/**
 * Carousel items count as active when the key is absent, and their ids are optional, so an item
 * without one is kept with an empty id. A nested movie is parsed only if present; if that movie
 * lacks an id, parseMovie throws and objects() drops the whole carousel item.
 */
internal fun parseHomeLayout(o: JSONObject) = HomeLayout(
    carousel = o.optJSONArray("carousel").objects { c ->
        CarouselItem(
            id = c.optString("id"),
            title = c.optString("title"),
            active = c.optBoolean("active", true),
            category = c.optString("category"),
            synopsis = c.optString("synopsis"),
            movie = c.optJSONObject("movie")?.let(::parseMovie),
            content_id = c.optString("content_id"),
            backdropUrl = c.optString("backdrop_url"),
            imageUrl = c.optString("image_url"),
            rating = c.optString("rating"),
            duration = c.optString("duration"),
            releaseYear = c.optInt("release_year", 0),
            streamUrl = c.optString("stream_url"),
            badge = c.optString("badge")
        )
    },
    top10 = o.optJSONArray("top10").objects(::parseMovie),
    prioritySections = o.optJSONArray("priority_sections").objects { s ->
        PrioritySection(s.optString("title"), s.optJSONArray("items").objects(::parseMovie))
    }
)

/**
 * The caller's fallbackId is used only when "id" is absent; an empty value stays empty. The
 * language defaults to "en" with the name "Subtitles", and the format defaults to "vtt".
 */
internal fun parseCaption(o: JSONObject, fallbackId: String) = CaptionTrack(
    id = o.optString("id", fallbackId),
    languageCode = o.optString("lan", "en"),
    languageName = o.optString("lan_name", "Subtitles"),
    url = o.optString("url"),
    format = o.optString("format", "vtt")
)
