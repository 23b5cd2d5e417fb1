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
import kotlin.jvm.internal.Lambda

/**
 * Draws one Movie card in a lazy grid for the item at the given index of items.
 */
class MovieItemContent(
    private val items: List<Any?>,
    private val onMovieClick: (Movie) -> Unit,
) : Lambda<Unit>(4),
    Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Mark which parameters changed so the item can be skipped when nothing did
        var `$dirty` = `$changed`
        // Compare scope only when the caller left bits 6 unset; the next line does the same for
        // index with bits 0x30.
        if ((`$changed` and 6) == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(scope)) 4 else 2)
        if ((`$changed` and 0x30) == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        // 0x92 means scope and index are both reported unchanged; skip only then and only while
        // the composer allows skipping.
        if ((`$dirty` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(699646206, `$dirty`, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }
        // Throws if the item at index is not a Movie.
        val movie = items[index] as Movie
        `$composer`.startReplaceGroup(2143634529)
        sourceInformation(`$composer`, "C*579@24111L23,573@23804L352:TvPlayTubeAndSearchScreens.kt#b4tiw6")
        sourceInformationMarkerStart(`$composer`, 1316084985, "CC(remember):TvPlayTubeAndSearchScreens.kt#9igjgp")
        // Rebuild the click lambda only when the callback or this movie changed, so the card keeps
        // the same onClick otherwise.
        val it = `$composer`.changed(onMovieClick) or
            `$composer`.changedInstance(movie)
        var rememberedValue = `$composer`.rememberedValue()
        if (it || rememberedValue === Composer.Empty) {
            rememberedValue = { onMovieClick(movie) }
            `$composer`.updateRememberedValue(rememberedValue)
        }
        val tmp = rememberedValue as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        // Subtitle example: releaseYear 2021 and category Action give "2021 • Action".
        TvMediaCard(
            title = movie.title,
            subtitle = "${movie.releaseYear} • ${movie.category}",
            imageUrl = movie.imgUrl,
            rating = movie.rating,
            useWideCard = false,
            onClick = tmp,
            `$composer` = `$composer`,
            `$changed` = 1572864,
            `$default` = 664
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
