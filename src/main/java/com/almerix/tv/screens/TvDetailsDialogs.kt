/*
 * Renders two full-screen detail overlays for a TV interface, one for a movie and one for a
 * series, each drawn over the current screen on a nearly opaque black backdrop. Each dialog
 * remembers a FocusRequester, attaches it to its Play button and requests Play focus from a
 * LaunchedEffect keyed on the item id, while BackHandler routes the back key to onDismiss. Their
 * lists go to LazyRow items with separate key, contentType and item-content helpers. The series
 * dialog derives sorted seasons and the chosen season's episodes from the series, and its
 * selected-season int state is handed to the season chip content and feeds the episode list.
 */
package com.almerix.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.Episode
import com.example.data.Movie
import com.example.data.Series
import com.almerix.tv.components.TvButton
import com.almerix.tv.focus.TvTokens

/**
 * Full-screen movie details over the current screen: poster, facts, synopsis, Play, My List and
 * related titles. Play takes focus when the dialog opens.
 */
@Composable
fun TvMovieDetailsDialog(
    movie: Movie,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onToggleWatchlist: () -> Unit,
    isInWatchlist: Boolean,
    relatedMovies: List<Movie>,
    onRelatedClick: (Movie) -> Unit
) {
    // Remembered so the same requester stays attached to the Play button across recompositions.
    val playBtnFocus = remember { FocusRequester() }
    // Keyed on movie.id, so focus is requested again only when a different movie is shown, not on
    // every recomposition for the same one.
    LaunchedEffect(movie.id) { requestPlayFocus(playBtnFocus) }
    // While this dialog is composed, the back key calls onDismiss.
    BackHandler(onBack = onDismiss)
    // Related keys are movie ids, so each id is kept once.
    val related = remember(relatedMovies) { relatedMovies.distinctBy { it.id } }

    // The 0.92 alpha backdrop lets only a faint trace of the screen behind show through.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 32.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                AsyncImage(
                    model = movie.imgUrl,
                    contentDescription = movie.title,
                    modifier = Modifier.width(200.dp).height(300.dp).clip(RoundedCornerShape(TvTokens.RadiusCard)),
                    contentScale = ContentScale.Crop
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(text = movie.title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Blank parts are dropped before joining, so a movie with empty duration and
                    // category gives "2021 • ★ 8.1" with no doubled separators; the year and
                    // rating entries always carry text and are never dropped.
                    Text(
                        text = listOf("${movie.releaseYear}", movie.duration, movie.category, "★ ${movie.rating}")
                            .filter { it.isNotBlank() }
                            .joinToString(" • "),
                        color = TvTokens.textMuted,
                        fontSize = 14.sp
                    )
                    Text(text = movie.synopsis, color = Color.LightGray, fontSize = 14.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                    // The cast line is left out entirely when the list is empty.
                    if (movie.cast.isNotEmpty()) {
                        Text(text = "Cast: ${movie.cast.joinToString(", ")}", color = TvTokens.textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        TvButton(
                            text = "Play",
                            onClick = onPlay,
                            modifier = Modifier.focusRequester(playBtnFocus),
                            icon = Icons.Default.PlayArrow,
                            primary = true
                        )
                        // Label and icon follow only isInWatchlist, so the caller must pass the
                        // new value after onToggleWatchlist for the button to change.
                        TvButton(
                            text = if (isInWatchlist) "In My List" else "My List",
                            onClick = onToggleWatchlist,
                            icon = if (isInWatchlist) Icons.Default.Check else Icons.Default.Add
                        )
                        TvButton(text = "Close", onClick = onDismiss)
                    }
                }
            }
            // With no related titles after the id filter, the heading and row are both skipped.
            if (related.isNotEmpty()) {
                Spacer(modifier = Modifier.height(24.dp))
                Text(text = "More Like This", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // LazyRow needs unique keys, which the distinctBy on related provides.
                    items(
                        count = related.size,
                        key = TvMovieDetailsItemKey({ it.id }, related),
                        contentType = TvMovieDetailsContentType(TvMovieDetailsDefaultKey, related)
                    ) { index -> TvMovieDetailsItem(index, related, onRelatedClick) }
                }
            }
        }
    }
}

/**
 * Full-screen series details: season chips and the episodes of the chosen season. Play starts the
 * season's first episode and takes focus when the dialog opens.
 */
@Composable
fun TvSeriesDetailsDialog(
    series: Series,
    onDismiss: () -> Unit,
    onEpisodePlay: (Episode) -> Unit
) {
    val playBtnFocus = remember { FocusRequester() }
    LaunchedEffect(series.id) { requestPlayFocus(playBtnFocus) }
    BackHandler(onBack = onDismiss)
    // Seasons come from the episodes; a series without episodes lists 1..seasonsCount.
    val seasons = remember(series) {
        // Episode seasons [2, 1, 2] give [1, 2]; with no episodes and seasonsCount 0 the range is
        // coerced to 1..1, so the list is never empty and seasons.first() below cannot throw.
        series.episodes.map { it.season }.distinct().sorted()
            .ifEmpty { (1..series.seasonsCount.coerceAtLeast(1)).toList() }
    }
    // Keyed on series.id only, so the choice survives recompositions and a new series object with
    // the same id, and resets to the first season when the id changes.
    val selectedSeason = remember(series.id) { mutableIntStateOf(seasons.first()) }
    // Reading intValue in the key makes the list recompute when the user picks another season, as
    // well as when the series changes.
    val seasonEpisodes = remember(series, selectedSeason.intValue) {
        // Sorting by episode number before distinctBy means that of two entries with one id, the
        // lower-numbered one is kept, and the ids stay unique for the row keys below.
        series.episodes.filter { it.season == selectedSeason.intValue }
            .sortedBy { it.episodeNumber }
            .distinctBy { it.id }
    }
    // The chip content is rebuilt only when the season list changes; it shares the selectedSeason
    // state rather than a copy of its value.
    val seasonChip = remember(seasons) { SeasonItemContent(seasons, selectedSeason) }
    // Rebuilt whenever the season's episodes or the play callback change, so items always index
    // into the current list.
    val episodeItem = remember(seasonEpisodes, onEpisodePlay) { TvSeriesEpisodeItem(seasonEpisodes, onEpisodePlay) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                AsyncImage(
                    model = series.imgUrl,
                    contentDescription = series.title,
                    modifier = Modifier.width(160.dp).height(240.dp).clip(RoundedCornerShape(TvTokens.RadiusCard)),
                    contentScale = ContentScale.Crop
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(text = series.title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // This shows the stored seasonsCount, which can differ from the number of
                    // chips derived from the episodes.
                    Text(
                        text = "${series.seasonsCount} Seasons • ${series.category} • ★ ${series.rating}",
                        color = TvTokens.textMuted,
                        fontSize = 14.sp
                    )
                    Text(text = series.synopsis, color = Color.LightGray, fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Plays the lowest-numbered episode of the selected season, not of the
                        // first season; with no episodes there the click does nothing.
                        TvButton(
                            text = "Play",
                            onClick = { seasonEpisodes.firstOrNull()?.let(onEpisodePlay) },
                            modifier = Modifier.focusRequester(playBtnFocus),
                            icon = Icons.Default.PlayArrow,
                            primary = true
                        )
                        TvButton(text = "Close", onClick = onDismiss)
                    }
                }
            }
            // Season numbers are distinct after distinct(), so they serve directly as item keys.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    count = seasons.size,
                    key = SeasonItemsKey({ it }, seasons),
                    contentType = SeasonItemsContentType(SeasonItemsDefault, seasons)
                ) { index -> with(seasonChip) { Content(index) } }
            }
            // An empty season shows a message instead of an empty row, which can happen for
            // seasons taken from seasonsCount when the series has no episodes.
            if (seasonEpisodes.isEmpty()) {
                Text(text = "No episodes available yet", color = TvTokens.textMuted, fontSize = 14.sp)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(
                        count = seasonEpisodes.size,
                        key = ItemsKey({ (it as Episode).id }, seasonEpisodes),
                        contentType = ItemsContentType(ItemsDefault, seasonEpisodes)
                    ) { index -> episodeItem(this, index) }
                }
            }
        }
    }
}
