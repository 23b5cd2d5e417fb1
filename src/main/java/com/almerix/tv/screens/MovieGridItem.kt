package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Grid cell content: shows the movie at the given index as a non-wide TvMediaCard that reports
 * clicks with that movie.
 */
class MovieGridItem(
    private val items: List<Movie>,
    private val onMovieClick: (Movie) -> Unit
) : Lambda<Unit>(4),
    Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Same skip rule as the genre chip: dirty masked by 147 must equal 146.
        if (dirty and 0b010010011 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                699646206,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
            )
        }
        val movie = items.get(index)
        composer.startReplaceGroup(618691594)
        sourceInformation(composer, "C*182@7922L23,176@7615L352:TvMoviesSeriesScreens.kt#b4tiw6")
        val title = movie.title
        // A movie from 2019 in category Drama reads "2019 • Drama".
        val subtitle = "${movie.releaseYear} • ${movie.category}"
        val imageUrl = movie.imgUrl
        val rating: Float? = movie.rating
        val eventOnClick = onMovieClick
        sourceInformationMarkerStart(
            composer,
            -257127376,
            "CC(remember):TvMoviesSeriesScreens.kt#9igjgp"
        )
        // The non-short-circuit or runs both checks on every pass, so each keeps its stored
        // comparison value; the click is rebuilt when either differs.
        val invalid = composer.changed(eventOnClick) or composer.changedInstance(movie)
        var rememberedClick = composer.rememberedValue()
        if (invalid || rememberedClick === Composer.Empty) {
            rememberedClick = { onMovieClick.invoke(movie) }
            composer.updateRememberedValue(rememberedClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = rememberedClick as () -> Unit
        sourceInformationMarkerEnd(composer)
        TvMediaCard(
            title = title,
            subtitle = subtitle,
            imageUrl = imageUrl,
            rating = rating,
            isWide = false,
            onClick = onClick
        )
        // Skipped cells return before the group opens, so this always pairs with the start above.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }


}
