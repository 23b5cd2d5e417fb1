package com.almerix.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.ShortEpisode
import com.example.data.ShortSeries

/**
 * Moves to the next episode, or past the last one to the first episode of the next series (after
 * the last series, the first). Does nothing when there is no series list.
 */
internal fun advanceToNextShort(
    currentEpisodes: List<ShortEpisode>,
    currentEpIndex: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    transitionNotice: MutableState<String?>,
    allSeriesList: State<List<ShortSeries>>,
    currentSeries: MutableState<ShortSeries?>
) {
    if (currentEpIndex.value < currentEpisodes.size - 1) {
        currentEpIndex.value = currentEpIndex.value + 1
        isPlaying.value = true
        transitionNotice.value = "${currentEpIndex.value + 1} / ${currentEpisodes.size}"
    } else {
        val all = allSeriesList.value
        if (all.isEmpty()) return
        val idx = all.indexOfFirst { it.id == currentSeries.value?.id }
        val next = if (idx in 0 until all.size - 1) all[idx + 1] else all.first()
        currentSeries.value = next
        currentEpIndex.value = 0
        isPlaying.value = true
        transitionNotice.value = "Next: ${next.title}"
    }
}

/**
 * Moves to the previous episode, or before the first one to the last episode of the previous
 * series (before the first series, the last). A series without episodes counts as one episode,
 * as the player shows one fallback episode for it.
 */
internal fun advanceToPrevShort(
    currentEpisodes: List<ShortEpisode>,
    currentEpIndex: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    transitionNotice: MutableState<String?>,
    allSeriesList: State<List<ShortSeries>>,
    currentSeries: MutableState<ShortSeries?>,
    currentEpisode: ShortEpisode
) {
    if (currentEpIndex.value > 0) {
        currentEpIndex.value = currentEpIndex.value - 1
        isPlaying.value = true
        transitionNotice.value = "${currentEpIndex.value + 1} / ${currentEpisodes.size}"
    } else {
        val all = allSeriesList.value
        if (all.isEmpty()) return
        val idx = all.indexOfFirst { it.id == currentSeries.value?.id }
        val prev = if (idx > 0) all[idx - 1] else all.last()
        currentSeries.value = prev
        currentEpIndex.value = ((prev.episodes.ifEmpty { listOf(currentEpisode) }).size - 1).coerceAtLeast(0)
        isPlaying.value = true
        transitionNotice.value = "Prev: ${prev.title}"
    }
}
