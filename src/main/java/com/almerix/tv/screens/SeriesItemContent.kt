package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.Series
import com.almerix.tv.components.TvMediaCard
import kotlin.jvm.internal.Lambda

/**
 * Draws one Series card for the item at the given index of items.
 */
class SeriesItemContent(
    private val items: List<Any?>,
    private val onSeriesClick: (Series) -> Unit,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which parameters changed so the item can be skipped when nothing did
        var `$dirty` = `$changed`
        // Compare scope with its previous value only when the caller left bits 6 unset; otherwise
        // keep the caller's flags.
        if ((`$changed` and 6) == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(scope)) 4 else 2)
        // The same rule for index, using bits 0x30.
        if ((`$changed` and 0x30) == 0) `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        // 0x92 means scope and index are both reported unchanged; skip only then and only while
        // the composer allows skipping.
        if ((`$dirty` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws if the item at index is not a Series.
        val series = items[index] as Series
        // Must stay balanced with endReplaceGroup below; the early return above happens before
        // this group opens.
        `$composer`.startReplaceGroup(1415440748)
        sourceInformation(`$composer`, "C*526@21898L20,520@21602L338:TvPlayTubeAndSearchScreens.kt#b4tiw6")
        sourceInformationMarkerStart(`$composer`, 184215865, "CC(remember):TvPlayTubeAndSearchScreens.kt#9igjgp")
        // Rebuild the click lambda only when the callback or this series changed, so the card gets
        // the same onClick otherwise.
        val it = `$composer`.changed(onSeriesClick) or
            `$composer`.changedInstance(series)
        var rememberedValue = `$composer`.rememberedValue()
        if (it || rememberedValue === Composer.Empty) {
            rememberedValue = { onSeriesClick(series) }
            `$composer`.updateRememberedValue(rememberedValue)
        }
        val tmp = rememberedValue as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        // Subtitle example: seasonsCount 3 and category Drama give "3 Seasons • Drama"; a count of
        // 1 still reads "Seasons".
        TvMediaCard(
            title = series.title,
            subtitle = "${series.seasonsCount} Seasons • ${series.category}",
            imageUrl = series.imgUrl,
            rating = series.rating,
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
