/*
 * Draws the grid cell at an index as a TvMediaCard for the movie in that position.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard

internal class TvMyListMovieItem(private val items: List<Movie>, private val onMovieClick: (Movie) -> Unit) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The subtitle joins the year and the duration with a bullet, so 2020 and "118 min" give
        // "2020 • 118 min". The click handler captures this card's movie.
        TvMediaCard(
            title = item.title,
            subtitle = "${item.releaseYear} • ${item.duration}",
            imageUrl = item.imgUrl,
            rating = item.rating,
            isHotMovie = false,
            onClick = MovieClickAction(onMovieClick, item),
        )
    }
}
