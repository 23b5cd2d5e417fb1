/*
 * Tears down the WebView held in shared state when the Compose effect ends, then clears the
 * reference.
 */
package com.almerix.tv.player

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TvPlayTubeWebViewDisposable(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            webViewRef.value?.apply {
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
        } catch (ignored: Throwable) {
        }
        // Cleared even if teardown threw.
        webViewRef.value = null
    }
}
