/*
 * Binds one movie to its click callback as a no-argument action.
 */
package com.almerix.tv.screens

import com.example.data.Movie

internal class MovieClickAction(
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie
) : () -> Unit {
    override fun invoke() {
        onMovieClick(movie)
    }
}
