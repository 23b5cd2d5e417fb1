package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Series
import com.almerix.tv.components.TvMediaCard

/**
 * Draws one Series card for the item at the given index of items.
 */
class SeriesItemContent(
    private val items: List<Any?>,
    private val onSeriesClick: (Series) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at index is not a Series.
        val series = items[index] as Series
        // Rebuild the click action only when the callback or this series changed, so the card gets
        // the same onClick otherwise.
        val onClick = remember(onSeriesClick, series) { SeriesClick(onSeriesClick, series) }
        // Subtitle example: seasonsCount 3 and category Drama give "3 Seasons • Drama"; a count of
        // 1 still reads "Seasons".
        TvMediaCard(
            title = series.title,
            subtitle = "${series.seasonsCount} Seasons • ${series.category}",
            imageUrl = series.imgUrl,
            rating = series.rating,
            isWide = false,
            onClick = onClick
        )
    }
}
