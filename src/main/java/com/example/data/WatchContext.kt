/*
 * Keeps a watchlist of movies and a continue-watching list as StateFlows. Both lists are loaded
 * from SharedPreferences JSON when the state object is built, and after every change the whole
 * JSON array is written back. toggleWatchlist edits the watchlist. updateWatchProgress and
 * updateContinueWatchingProgress each build a ContinueWatchingItem and pass it to store, which
 * removes any older entry with that id and then puts the new one at the front or drops it. The
 * mutating methods are synchronized on the instance, so each flow update and its preference write
 * happen together. WatchContextProvider hands the view model's instance to Compose through
 * LocalWatchContext.
 */
package com.example.data

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The watchlist and the continue-watching list, kept in the view model's SharedPreferences
 * ("watch_watchlist", "watch_continue") so both survive a restart. Both progress calls feed the one
 * continue-watching list, newest first; a title at 95% or more counts as finished and leaves it.
 */
class WatchContextState(
    private val prefs: SharedPreferences,
    private val findMovie: (String) -> Movie? = { null }
) {
    // Read once at construction, so collectors see the stored list from their first value.
    private val _watchlist = MutableStateFlow(readWatchlist())
    val watchlist: StateFlow<List<Movie>> = _watchlist.asStateFlow()

    private val _continueWatching = MutableStateFlow(readContinue())
    val continueWatchingList: StateFlow<List<ContinueWatchingItem>> = _continueWatching.asStateFlow()

    @Synchronized
    fun toggleWatchlist(movie: Movie) {
        val current = _watchlist.value
        // Membership is by id alone. A movie whose id is present is removed even if its other
        // fields differ; otherwise it goes to the front, so no id appears twice.
        _watchlist.value = if (current.any { it.id == movie.id }) current.filterNot { it.id == movie.id } else listOf(movie) + current
        // apply() writes to disk asynchronously, but the flow already holds the new list, so
        // readers see the change at once.
        prefs.edit().putString(KEY_WATCHLIST, JSONArray(_watchlist.value.map { movieToJson(it) }).toString()).apply()
    }

    @Synchronized
    fun updateWatchProgress(movie: Movie, progress: Float, positionMs: Long, durationMs: Long) {
        val p = progress.coerceIn(0f, 1f)
        // Integer division floors the result. A position of 0 in a 5,400,000 ms title gives 90;
        // 89,999 ms left gives 1. A position past the end is clamped to 0 rather than going
        // negative.
        val remainingMin = ((durationMs - positionMs).coerceAtLeast(0L) / 60_000L)
        val item = ContinueWatchingItem(
            id = movie.id,
            mediaId = movie.id,
            title = movie.title,
            imageUrl = movie.imgUrl,
            subtitle = movie.category,
            durationText = if (durationMs > 0) "${remainingMin}m left" else movie.duration,
            progress = p,
            positionMs = positionMs,
            durationMs = durationMs
        )
        store(item)
    }

    @Synchronized
    fun updateContinueWatchingProgress(id: String, progress: Float) {
        val existing = _continueWatching.value.firstOrNull { it.id == id }
        // The lookup runs only for ids not yet in the list. An existing entry keeps its title,
        // image and position, and only its progress changes.
        val movie = if (existing == null) findMovie(id) else null
        // An id the lookup can't resolve still gets an entry, titled with the id itself and with
        // empty image, subtitle and duration text.
        val item = existing?.copy(progress = progress.coerceIn(0f, 1f))
            ?: ContinueWatchingItem(
                id = id,
                mediaId = movie?.id ?: id,
                title = movie?.title ?: id,
                imageUrl = movie?.imgUrl.orEmpty(),
                subtitle = movie?.category.orEmpty(),
                durationText = movie?.duration.orEmpty(),
                progress = progress.coerceIn(0f, 1f)
            )
        store(item)
    }

    private fun store(item: ContinueWatchingItem) {
        val others = _continueWatching.value.filterNot { it.id == item.id }
        // With FINISHED at 0.95, progress 0.95 drops the title and 0.94 keeps it at the front. The
        // old copy was filtered out first, so finishing a title also removes it from the list.
        _continueWatching.value = if (item.progress >= FINISHED) others else listOf(item) + others
        prefs.edit().putString(KEY_CONTINUE, JSONArray(_continueWatching.value.map { continueToJson(it) }).toString()).apply()
    }

    private fun readWatchlist(): List<Movie> = runCatching {
        // A missing key reads as an empty array. Malformed JSON throws inside runCatching, and the
        // whole list becomes empty.
        val arr = JSONArray(prefs.getString(KEY_WATCHLIST, null) ?: "[]")
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseMovie) }
    }.getOrDefault(emptyList())

    private fun readContinue(): List<ContinueWatchingItem> = runCatching {
        // Array elements that aren't objects are skipped. Older entries without media_id fall back
        // to their id, and missing numbers read as 0.
        val arr = JSONArray(prefs.getString(KEY_CONTINUE, null) ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                ContinueWatchingItem(
                    id = o.optString("id"),
                    mediaId = o.optString("media_id", o.optString("id")),
                    title = o.optString("title"),
                    imageUrl = o.optString("image_url"),
                    subtitle = o.optString("subtitle"),
                    durationText = o.optString("duration_text"),
                    progress = o.optDouble("progress", 0.0).toFloat(),
                    positionMs = o.optLong("position_ms"),
                    durationMs = o.optLong("duration_ms")
                )
            }
        }
    }.getOrDefault(emptyList())

    // The key names must match those read in readContinue. Progress is widened to Double to match
    // the optDouble read.
    private fun continueToJson(c: ContinueWatchingItem) = JSONObject()
        .put("id", c.id).put("media_id", c.mediaId).put("title", c.title).put("image_url", c.imageUrl)
        .put("subtitle", c.subtitle).put("duration_text", c.durationText).put("progress", c.progress.toDouble())
        .put("position_ms", c.positionMs).put("duration_ms", c.durationMs)

    companion object {
        const val KEY_WATCHLIST = "watch_watchlist"
        const val KEY_CONTINUE = "watch_continue"
        // One threshold for both progress paths, since both go through store.
        const val FINISHED = 0.95f
    }
}

/**
 * Reading this outside a WatchContextProvider fails with this error; there is no default instance.
 */
val LocalWatchContext = staticCompositionLocalOf<WatchContextState> {
    error("LocalWatchContext is provided by WatchContextProvider")
}

@Composable
fun WatchContextProvider(viewModel: StreamingViewModel, content: @Composable () -> Unit) {
    // Every screen under content() reads and writes the same lists, those owned by the view model.
    CompositionLocalProvider(LocalWatchContext provides viewModel.watchContext) {
        content()
    }
}
