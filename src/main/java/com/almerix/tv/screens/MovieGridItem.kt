/*
 * Builds one movie card in a lazy grid from an index. It reads the Movie's title, year, category,
 * image and rating and forwards them to TvMediaCard together with a remembered click.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard

class MovieGridItem(
    private val items: List<Movie>,
    private val onMovieClick: (Movie) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // An index outside items throws, so indices must come from this list.
        val movie = items.get(index)
        val title = movie.title
        // For example, releaseYear 2019 and category Drama give "2019 • Drama".
        val subtitle = "${movie.releaseYear} • ${movie.category}"
        val imageUrl = movie.imgUrl
        val rating: Float? = movie.rating
        // The click is rebuilt when the callback or the movie differs.
        val onClick = remember(onMovieClick, movie) { MovieCardClick(onMovieClick, movie) }
        TvMediaCard(
            title = title,
            subtitle = subtitle,
            imageUrl = imageUrl,
            rating = rating,
            isWide = false,
            onClick = onClick
        )
    }
}
