package com.almerix.tv.screens

import com.example.data.Episode

/**
 * Invokes the play handler for this episode.
 */
internal class TvSeriesEpisodePlayAction(
    private val onEpisodePlay: (Episode) -> Unit,
    private val ep: Episode
) : () -> Unit {
    /**
     * The episode is fixed when the action is built, so every call plays that same episode.
     */
    override fun invoke() = onEpisodePlay(ep)
}
