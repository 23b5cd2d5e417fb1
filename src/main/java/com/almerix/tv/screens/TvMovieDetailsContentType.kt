/*
 * Maps a list index to the content type of the movie at that index; an out-of-range index throws.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class TvMovieDetailsContentType(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) =
        contentType(items[index])
}
