package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard

/**
 * Draws one Movie card in a lazy grid for the item at the given index of items.
 */
class MovieItemContent(
    private val items: List<Any?>,
    private val onMovieClick: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if the item at index is not a Movie.
        val movie = items[index] as Movie
        // Rebuild the click action only when the callback or this movie changed, so the card keeps
        // the same onClick otherwise.
        val onClick = remember(onMovieClick, movie) { MovieCardClick(onMovieClick, movie) }
        // Subtitle example: releaseYear 2021 and category Action give "2021 • Action".
        TvMediaCard(
            title = movie.title,
            subtitle = "${movie.releaseYear} • ${movie.category}",
            imageUrl = movie.imgUrl,
            rating = movie.rating,
            isWide = false,
            onClick = onClick
        )
    }
}
