package com.almerix.tv.screens

import org.json.JSONObject

/**
 * Makes a relative gateway path such as "/api/toffee/vod/hls/x/master.m3u8" absolute; other URLs
 * stay as they are.
 */
internal fun resolveSportsUrl(url: String, baseUrl: String): String =
    if (url.startsWith("/")) "${baseUrl.trimEnd('/')}$url" else url

/**
 * Reads one match of the sports feed (the same items as the home screen's live matches). The
 * channels come from a "channels" array when there is one, otherwise from the match's own
 * stream_url; a match without either has no channels. The title falls back to "Team1 vs Team2".
 */
internal fun parseTvSportsMatch(json: JSONObject): TvSportsMatch {
    val id = json.optString("id")
    val home = json.optString("team1")
    val away = json.optString("team2")
    val title = json.optString("title").ifBlank { "$home vs $away" }
    val channels = mutableListOf<TvSportsMatchChannel>()
    val channelsArr = json.optJSONArray("channels")
    if (channelsArr != null) {
        for (i in 0 until channelsArr.length()) {
            val c = channelsArr.optJSONObject(i) ?: continue
            channels.add(
                TvSportsMatchChannel(
                    channelId = c.optString("channel_id"),
                    name = c.optString("name"),
                    logoUrl = c.optString("logo_url"),
                    streamUrl = c.optString("stream_url"),
                    resolution = c.optString("resolution").ifBlank { "1080p" }
                )
            )
        }
    }
    val streamUrl = json.optString("stream_url")
    if (channels.isEmpty() && streamUrl.isNotBlank()) {
        channels.add(TvSportsMatchChannel(channelId = "match_$id", name = title, logoUrl = json.optString("banner_url"), streamUrl = streamUrl))
    }
    return TvSportsMatch(
        id = id,
        competitionName = json.optString("tournament"),
        sportType = json.optString("sport"),
        title = title,
        roundName = json.optString("round"),
        venue = json.optString("venue"),
        startTime = json.optString("start_time"),
        status = json.optString("status"),
        homeTeamName = home,
        awayTeamName = away,
        homeTeamLogo = json.optString("team1_logo"),
        awayTeamLogo = json.optString("team2_logo"),
        homeScore = json.optString("team1_score"),
        awayScore = json.optString("team2_score"),
        liveMinute = json.optString("live_minute"),
        currentPeriod = json.optString("current_period"),
        channels = channels
    )
}

/**
 * Reads one highlight as a match with status "highlights" whose single channel plays the
 * highlight video; a relative video path is resolved against the gateway base URL.
 */
internal fun parseTvHighlightMatch(json: JSONObject, baseUrl: String): TvSportsMatch {
    val match = parseTvSportsMatch(json)
    return match.copy(
        status = "highlights",
        channels = match.channels.map {
            it.copy(
                name = "Highlights: ${match.title}",
                logoUrl = it.logoUrl.ifBlank { json.optString("thumbnail_url") },
                streamUrl = resolveSportsUrl(it.streamUrl, baseUrl)
            )
        }
    )
}
