/*
 * Renders the movie at the given index as a non-series card, with a subtitle that joins release
 * year and category, for example 2019 • Drama.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard

@Composable
fun LazyItemScope.TvMovieDetailsItem(
    index: Int,
    items: List<Movie>,
    onMovieClick: ((Movie) -> Unit)?
) {
    val relMovie = items[index]

    TvMediaCard(
        title = relMovie.title,
        subtitle = "${relMovie.releaseYear} • ${relMovie.category}",
        imageUrl = relMovie.imgUrl,
        rating = relMovie.rating,
        isSeries = false,
        onClick = remember(onMovieClick, relMovie) { RelatedMovieClick(onMovieClick, relMovie) }
    )
}
