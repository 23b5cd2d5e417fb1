package com.almerix.tv.player

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps playback-related navigation inside the embedded WebView and blocks
 * navigation to any other domain.
 */
class TvPlayTubeWebViewClient : WebViewClient() {

    /**
     * Returning true cancels the load; false lets the WebView load the URL itself.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A missing request, URL or host is blocked.
        val host = request?.url?.host?.lowercase() ?: return true
        // Keep navigation inside the WebView for YouTube, the fallback host
        // and Google Video CDN segments. Block all other URLs.
        return !isAllowedHost(host, "youtube.com") &&
            !isAllowedHost(host, "stream-fallback.example") &&
            !isAllowedHost(host, "googlevideo.com")
    }

    /**
     * Matches the domain itself or any subdomain. The leading dot keeps "notyoutube.com" from
     * matching "youtube.com".
     */
    private fun isAllowedHost(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")
}
