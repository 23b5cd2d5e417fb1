/*
 * Binds one video to its click callback as a no-argument action for the card.
 */
package com.almerix.tv.screens

import com.example.data.PlayTubeVideo

internal class PlayTubeClickAction(
    private val onPlayTubeClick: (PlayTubeVideo) -> Unit,
    private val video: PlayTubeVideo
) : () -> Unit {
    override fun invoke() {
        onPlayTubeClick(video)
    }
}
