/*
 * Composable grid cell content that picks the series at index and shows it as a non-wide
 * TvMediaCard. The subtitle is built from seasonsCount, so 3 becomes "3 Seasons". The click
 * handler is remembered per onSeriesClick and series, so it is rebuilt only when either one
 * changes.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Series
import com.almerix.tv.components.TvMediaCard

// Grid cell showing one series as a media card.
class TvSeriesCatalogGridItem(
    private val items: List<Series>,
    private val onSeriesClick: (Series) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val series = items[index]
        TvMediaCard(
            title = series.title,
            subtitle = "${series.seasonsCount} Seasons",
            imageUrl = series.imgUrl,
            rating = series.rating,
            isWide = false,
            onClick = remember(onSeriesClick, series) { SeriesClick(onSeriesClick, series) },
        )
    }
}
