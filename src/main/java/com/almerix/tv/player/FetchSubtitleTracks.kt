/*
 * Fetches a video's subtitle list from a JSON endpoint, turns each usable entry into a
 * CaptionTrack, and sets the list on the Compose state on the main thread. The HTTP call blocks
 * the calling dispatcher, and any failure leaves the state unchanged.
 */
package com.almerix.tv.player

import androidx.compose.runtime.MutableState
import com.example.data.CaptionTrack
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchSubtitleTracks(target: String, subtitlesState: MutableState<List<CaptionTrack>>, baseUrl: String = "https://media.example") {
    try {
        val client = OkHttpClient()
        // Encoding keeps a target containing "/" inside one path segment.
        val encodedTarget = URLEncoder.encode(target, "UTF-8")
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/videos/$encodedTarget/subtitles")
            .build()
        // The use block closes the response even when parsing throws.
        client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            // A missing body becomes "", which JSONObject rejects by throwing, and the catch below
            // absorbs that.
            val bodyStr = response.body?.string() ?: ""
            val json = JSONObject(bodyStr)
            if (json.optString("status") == "ok") {
                val arr = json.optJSONArray("subtitles")
                // A missing or empty array keeps the previous state value instead of clearing it.
                if (arr != null && arr.length() > 0) {
                    val list = mutableListOf<CaptionTrack>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        var trackUrl = obj.optString("url", "")
                        // "srt_url" is only a fallback for "url", and entries with neither are
                        // skipped.
                        if (trackUrl.isBlank()) trackUrl = obj.optString("srt_url", "")
                        if (trackUrl.isBlank()) continue
                        if (!trackUrl.startsWith("http")) {
                            trackUrl = baseUrl.trimEnd('/') + "/" + trackUrl.trimStart('/')
                        }
                        
                        list.add(
                            CaptionTrack(
                                id = obj.optString("id", "${target}_${obj.optString("lan", "en")}"),
                                languageCode = obj.optString("lan", "en"),
                                languageName = obj.optString("lan_name", obj.optString("label", "Subtitles")),
                                url = trackUrl,
                                format = obj.optString("format", "vtt")
                            )
                        )
                    }
                    withContext(Dispatchers.Main) {
                        subtitlesState.value = list
                    }
                }
            }
        }
        }
    } catch (e: Throwable) {
        // subtitle loading failures are ignored
    }
}
