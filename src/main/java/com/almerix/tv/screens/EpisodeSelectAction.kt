/*
 * Callback that selects episode idx: it sets the current index, turns playback on and closes the
 * drawer through shared Compose state.
 */
package com.almerix.tv.screens

class EpisodeSelectAction(
    private val idx: Int,
    private val currentEpIndex: androidx.compose.runtime.MutableState<Int>,
    private val isPlaying: androidx.compose.runtime.MutableState<Boolean>,
    private val showDrawer: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        currentEpIndex.value = idx
        isPlaying.value = true
        showDrawer.value = false
    }
}
