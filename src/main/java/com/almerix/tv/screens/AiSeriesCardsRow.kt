/*
 * Adds one poster card to a lazy list for each series entry in an AI message. Blank fields are
 * filled from a matching series in the current list, and clicks are delegated to
 * SeriesCardPlayAction.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.data.AiMessage
import com.example.data.Movie
import com.example.data.Series
import com.almerix.tv.components.TvMediaCard

internal class AiSeriesCardsRow(
    private val msg: AiMessage,
    private val onSelectSeries: (Series) -> Unit,
    private val onPlayMovie: (Movie) -> Unit,
    private val allSeriesState: State<List<Series>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(msg.seriesCards.size) { idx ->
            val s = msg.seriesCards[idx]
            val allSeries = allSeriesState.value
            // Takes the first series that matches by id or by case-insensitive title. With no
            // match this is null, so the poster falls back to an empty string and the genre to
            // "Series".
            val matchedSeries =
                allSeries.find { it.id == s.id || it.title.equals(s.title, ignoreCase = true) }
            val posterUrl = if (s.posterUrl.isBlank()) matchedSeries?.imgUrl
                ?: "" else s.posterUrl
            val genreStr = if (s.genre.isBlank()) matchedSeries?.category ?: "Series" else s.genre
            TvMediaCard(
                s.title,
                "${s.seasonsCount} • $genreStr",
                posterUrl,
                isLogo = false,
                onClick = SeriesCardPlayAction(matchedSeries, onSelectSeries, onPlayMovie, s, posterUrl, genreStr),
            )
        }
    }
}
