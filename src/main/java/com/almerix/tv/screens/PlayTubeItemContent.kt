package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.PlayTubeVideo
import com.almerix.tv.components.TvMediaCard
import kotlin.jvm.internal.Lambda

/**
 * Draws one wide PlayTubeVideo card for the item at the given index of items.
 */
class PlayTubeItemContent(
    private val items: List<Any?>,
    private val onPlayTubeClick: (PlayTubeVideo) -> Unit,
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
            traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws if the item at index is not a PlayTubeVideo.
        val video = items[index] as PlayTubeVideo
        `$composer`.startReplaceGroup(-370554049)
        sourceInformation(`$composer`, "C*548@22880L23,543@22529L396:TvPlayTubeAndSearchScreens.kt#b4tiw6")
        sourceInformationMarkerStart(`$composer`, 542246831, "CC(remember):TvPlayTubeAndSearchScreens.kt#9igjgp")
        // Rebuild the click lambda only when the callback or this video changed, keeping onClick
        // the same instance otherwise.
        val it = `$composer`.changed(onPlayTubeClick) or
            `$composer`.changedInstance(video)
        var rememberedValue = `$composer`.rememberedValue()
        if (it || rememberedValue === Composer.Empty) {
            rememberedValue = { onPlayTubeClick(video) }
            `$composer`.updateRememberedValue(rememberedValue)
        }
        val tmp = rememberedValue as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        // A null, empty or blank thumbnailUrl falls back to the hqdefault image for video.id, e.g.
        // id abc gives …/vi/abc/hqdefault.jpg.
        TvMediaCard(
            title = video.title,
            subtitle = video.channelName,
            imageUrl = video.thumbnailUrl?.takeIf { it.isNotBlank() }
                ?: "https://img.youtube.com/vi/${video.id}/hqdefault.jpg",
            onClick = tmp,
            useWideCard = true,
            `$composer` = `$composer`,
            `$changed` = 1572864,
            `$default` = 696
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
