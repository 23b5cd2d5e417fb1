/*
 * Fills a lazy row with one wide media card per video card in the message, using the video title
 * and the channel name. The items have no keys and take their content type from
 * AiPlayTubeNullContentType. Clicks are built by AiPlayTubeClick from onPlayTube and the card.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.example.data.AiMessage
import com.example.data.PlayTubeVideo
import com.almerix.tv.components.TvMediaCard

internal class PlayTubeRowContent(
    private val msg: AiMessage,
    private val onPlayTube: (PlayTubeVideo) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val playTubeCards = msg.playTubeCards
        // When a card has a blank thumbnail, its image falls back to a YouTube hqdefault URL built
        // from the card id.
        lazyRow.items(
            count = playTubeCards.size,
            key = null,
            contentType = PlayTubeContentTypeFn(AiPlayTubeNullContentType, playTubeCards),
            itemContent = { idx ->
                val card = playTubeCards[idx]
                TvMediaCard(
                    title = card.title,
                    subtitle = card.channelName,
                    imageUrl = card.thumbnailUrl.ifBlank { "https://img.youtube.com/vi/${card.id}/hqdefault.jpg" },
                    isWide = true,
                    onClick = AiPlayTubeClick(onPlayTube, card)
                )
            }
        )
    }
}
