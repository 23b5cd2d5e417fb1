/*
 * Maps a list index to the content type of the Movie at that index.
 */
package com.almerix.tv.screens

import com.example.data.Movie

class MovieContentTypeFunction(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
