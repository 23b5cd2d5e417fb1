/*
 * Binds one video to the selection callback, so it can be used as a no-argument click handler.
 */
package com.almerix.tv.screens

import com.example.data.PlayTubeVideo

internal class TvPlayTubeVideoSelect(private val onVideoSelect: (PlayTubeVideo) -> Unit, private val video: PlayTubeVideo) : () -> Unit {
    override fun invoke(): Unit = onVideoSelect(video)
}
