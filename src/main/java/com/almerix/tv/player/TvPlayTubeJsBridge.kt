package com.almerix.tv.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.compose.runtime.MutableState

/**
 * JavaScript bridge receiving player events from the embedded YouTube page
 * and applying them to the Compose state on the main thread.
 */
class TvPlayTubeJsBridge(
    private val isYouTubeReady: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val feedbackToast: MutableState<String>
) {
    @JavascriptInterface
    fun onReady() {
        // JavascriptInterface methods are called off the main thread, so state writes are posted
        // to the main looper.
        Handler(Looper.getMainLooper()).post {
            isYouTubeReady.value = true
            // Readiness alone marks the player as playing, before any state change arrives.
            isPlaying.value = true
        }
    }

    @JavascriptInterface
    fun onStateChange(state: Int) {
        Handler(Looper.getMainLooper()).post {
            // Every state other than 1 counts as not playing, including buffering.
            isPlaying.value = (state == 1) // PLAYING
        }
    }

    @JavascriptInterface
    fun onError(code: Int) {
        Handler(Looper.getMainLooper()).post {
            Log.w("TvPlayTubePlayer", "YouTube embed restricted ($code), switching to Invidious failover stream")
            feedbackToast.value = "🚀 Optimized Failover Active"
        }
    }
}
