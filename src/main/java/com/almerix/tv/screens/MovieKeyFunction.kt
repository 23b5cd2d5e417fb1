/*
 * Turns a list index into the lazy-list key of that Movie.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class MovieKeyFunction(
    private val key: (Movie) -> Any,
    private val items: List<Movie>
) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
