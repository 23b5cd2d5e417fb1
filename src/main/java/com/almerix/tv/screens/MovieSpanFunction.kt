/*
 * Adapts a span lambda that takes a Movie into the index-based form a lazy grid span expects. It
 * looks up the movie by index and passes the scope through unchanged.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.data.Movie

class MovieSpanFunction(
    private val span: (LazyGridItemSpanScope, Movie) -> GridItemSpan,
    private val items: List<Movie>
) :
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items.get(index))
    }
}
