package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.PlayTubeVideo
import com.almerix.tv.components.TvMediaCard

/**
 * Draws one wide PlayTubeVideo card for the item at the given index of items.
 */
class PlayTubeItemContent(
    private val items: List<Any?>,
    private val onPlayTubeClick: (PlayTubeVideo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at index is not a PlayTubeVideo.
        val video = items[index] as PlayTubeVideo
        // Rebuild the click action only when the callback or this video changed, keeping onClick
        // the same instance otherwise.
        val onClick = remember(onPlayTubeClick, video) { PlayTubeClickAction(onPlayTubeClick, video) }
        // A blank thumbnailUrl falls back to the hqdefault image for video.id, e.g. id abc gives
        // …/vi/abc/hqdefault.jpg.
        TvMediaCard(
            title = video.title,
            subtitle = video.channelName,
            imageUrl = video.thumbnailUrl.takeIf { it.isNotBlank() }
                ?: "https://img.youtube.com/vi/${video.id}/hqdefault.jpg",
            onClick = onClick,
            isWide = true
        )
    }
}
