/*
 * Click handler that passes its movie to an optional callback; a null callback does nothing.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class RelatedMovieClick(private val onMovieClick: ((Movie) -> Unit)?, private val relMovie: Movie) :
    Function0<Unit> {
    override fun invoke() {
        onMovieClick?.invoke(relMovie)
    }
}
