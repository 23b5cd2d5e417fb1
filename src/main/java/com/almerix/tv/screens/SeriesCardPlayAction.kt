/*
 * Click handler for an AI series card. The caller passes the poster and genre already resolved.
 * The card itself supplies the rating, season count and trailer.
 */
package com.almerix.tv.screens

import com.example.data.AiSeriesCard
import com.example.data.Movie
import com.example.data.Series
import com.almerix.tv.focus.TvTokens

/**
 * Opens the matched series, or plays a movie built from the series card when nothing matched.
 */
class SeriesCardPlayAction(
    private val matched: Series?,
    private val onSelectSeries: (Series) -> Unit,
    private val onPlayMovie: (Movie) -> Unit,
    private val sc: AiSeriesCard,
    private val resolvedPoster: String,
    private val resolvedGenre: String,
) : () -> Unit {
    override fun invoke() {
        // A matched series takes priority, so the card's own fields go unused in this branch.
        if (matched != null) {
            onSelectSeries(matched)
        } else {
            // A rating string that does not parse falls back to 4.7f. The duration shows the
            // season count, so 3 gives "3 Seasons".
            onPlayMovie(
                Movie(
                    id = sc.id, title = sc.title, imgUrl = resolvedPoster, dominantColorHex = TvTokens.PrimaryRed,
                    category = resolvedGenre, rating = sc.rating.toFloatOrNull() ?: 4.7f,
                    duration = "${sc.seasonsCount} Seasons", releaseYear = 2025, synopsis = "Recommended by SwapnoFlix AI",
                    cast = emptyList(), trailerUrl = sc.trailerUrl
                )
            )
        }
    }
}
