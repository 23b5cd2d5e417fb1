/*
 * Click handler that forwards its captured movie to the callback on each call.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class MovieCardClick(
    private val onMovieClick: (Movie) -> Unit,
    private val movie: Movie
) : Function0<Unit> {
    override fun invoke() {
        onMovieClick(movie)
    }
}
