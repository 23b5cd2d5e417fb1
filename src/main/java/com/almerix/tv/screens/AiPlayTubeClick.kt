/*
 * Click handler that turns an AI PlayTube card into a PlayTubeVideo and passes it to onPlayTube.
 */
package com.almerix.tv.screens

import com.example.data.AiPlayTubeCard
import com.example.data.PlayTubeVideo

internal class AiPlayTubeClick(
    private val onPlayTube: (PlayTubeVideo) -> Unit,
    private val card: AiPlayTubeCard,
) : Function0<Unit> {
    override fun invoke() {
        onPlayTube(
            PlayTubeVideo(
                id = card.id,
                title = card.title,
                category = card.title,
                duration = "Trending",
                channelName = card.channelName,
                thumbnailUrl = card.thumbnailUrl,
                views = "Recent",
                streamUrl = "https://www.youtube.com/watch?v=${card.id}",
            )
        )
    }
}
