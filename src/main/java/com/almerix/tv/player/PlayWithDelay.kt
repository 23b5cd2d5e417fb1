/*
 * Waits 300 ms, then loads the URL from activePlayUrl at resumePos and starts playback, swallowing
 * any exception.
 */
package com.almerix.tv.player

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun playWithDelay(exoPlayer: ExoPlayer, resumePos: Long, activePlayUrl: MutableState<String>) {
    delay(300)
    try {
        val item = MediaItem.Builder()
            .setUri(Uri.parse(activePlayUrl.value))
            .setMimeType(if (activePlayUrl.value.contains(".m3u8")) "application/x-mpegURL" else "video/mp4")
            .build()
        exoPlayer.setMediaItem(item, resumePos)
        exoPlayer.prepare()
        exoPlayer.play()
    } catch (e: Exception) {
        // ignore
    }
}
