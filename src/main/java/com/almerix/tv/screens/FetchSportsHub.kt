/*
 * Fetches the gateway's sports home feed on the IO dispatcher and flattens it into one list of
 * matches. Live, upcoming and recent entries come first, in that order, followed by highlights.
 */
package com.almerix.tv.screens

import com.example.data.StreamingViewModel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchSportsHub(viewModel: StreamingViewModel): List<TvSportsMatch> = withContext(Dispatchers.IO) {
    val list = mutableListOf<TvSportsMatch>()
    try {
        val baseUrl = viewModel.gatewayBaseUrl.trimEnd('/')
        val url = URL("$baseUrl/api/sports/home")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.requestMethod = "GET"
        // Any other status skips parsing and returns an empty list.
        if (conn.responseCode == 200) {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(text)
            
            // A missing or non-array key adds nothing, but a non-object element throws and ends
            // all further parsing.
            fun parseList(key: String, list: MutableList<TvSportsMatch>) {
                val arr = obj.optJSONArray(key) ?: return
                for (i in 0 until arr.length()) {
                    list.add(parseTvSportsMatch(arr.getJSONObject(i)))
                }
            }
            
            parseList("live_now", list)
            parseList("upcoming", list)
            parseList("recent", list)
            
            // Highlights are added only when no match already carries their id
            val hlArr = obj.optJSONArray("highlights")
            if (hlArr != null) {
                for (i in 0 until hlArr.length()) {
                    val highlight = hlArr.getJSONObject(i)
                    val id = highlight.optString("id")
                    // Blank ids are never added; ids are compared whole.
                    if (id.isNotBlank() && list.none { it.id == id }) {
                        list.add(parseTvHighlightMatch(highlight, baseUrl))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // On failure, whatever was parsed so far is returned
    }
    list
}
