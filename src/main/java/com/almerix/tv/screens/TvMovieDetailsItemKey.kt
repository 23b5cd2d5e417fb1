/*
 * Maps an index to the key that the given function computes for the movie there.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class TvMovieDetailsItemKey(private val key: (Movie) -> Any, private val items: List<Movie>) :
    Function1<Int, Any> {
    override fun invoke(index: Int) =
        key(items[index])
}
