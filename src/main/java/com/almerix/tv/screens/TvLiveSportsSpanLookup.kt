/*
 * Adapts a span function over TvSportsMatch to the index-based form, so each grid cell gets the
 * span of the items entry at that index.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class TvLiveSportsSpanLookup(
    private val span: LazyGridItemSpanScope.(TvSportsMatch) -> GridItemSpan,
    private val items: List<TvSportsMatch>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
