package com.almerix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CaptionTrack
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.StreamSource
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvButton
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.player.TvPlayTubePlayer
import com.almerix.tv.player.TvVideoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/*
 * Movie playback host composable: resolves stream sources for a movie and
 * shows either the player or a status screen.
 */
@Composable
fun TvMoviePlaybackHost(
    movie: Movie,
    viewModel: StreamingViewModel,
    showControls: Boolean,
    onProgressUpdate: (Float, Long, Long) -> Unit,
    onClosePlayer: () -> Unit
) {
    // Trailing slashes are trimmed so that appending "/..." paths gives a single slash. A blank
    // base falls back to the default.
    val gatewayBase = viewModel.gatewayBaseUrl.trimEnd('/').takeIf { it.isNotBlank() }
        ?: "https://gateway.example"

    val movieId = movie.id
    // All per-title state is keyed on movieId, so switching movies starts from a fresh resolving
    // state.
    var resolvedStreamUrl by remember(movieId) { mutableStateOf<String?>(null) }
    var resolvedSubtitlesList by remember(movieId) { mutableStateOf<List<CaptionTrack>>(emptyList()) }
    var resolvedSourcesList by remember(movieId) { mutableStateOf<List<StreamSource>>(emptyList()) }
    var isResolvingStream by remember(movieId) { mutableStateOf(true) }
    var resolutionError by remember(movieId) { mutableStateOf<String?>(null) }
    var retryAttempt by remember(movieId) { mutableIntStateOf(0) }

    var playAsYouTube by remember(movieId) { mutableStateOf<PlayTubeVideo?>(null) }

    val isAnimal = movie.title.equals("Animal", ignoreCase = true) || movie.id == "47" || movie.id == "mov_animal"
    val isSports = movie.id.startsWith("sports_") || movie.id.startsWith("sport_") || movie.id.startsWith("toffee_") || movie.id.startsWith("hl_") || movie.category.contains("Sports", ignoreCase = true)
    // Only sports titles can be live. isLive is passed to the player.
    val isLiveStream = isSports && (movie.duration.equals("LIVE", ignoreCase = true) || movie.streamUrl.contains(".m3u8", ignoreCase = true) || movie.streamUrl.contains("/api/live/", ignoreCase = true))
    // isAnimal and isSports take priority over isMovieBox. An all-digit id counts only with 6 or
    // more characters, so "123456" matches and "47" does not.
    val isMovieBox = !isAnimal && !isSports && (movie.id.startsWith("mb_") || (movie.id.all { it.isDigit() } && movie.id.length >= 6) || movie.streamUrl.contains("/external/") || movie.streamUrl.contains("/stream/mb_") || movie.streamUrl.contains("aoneroom.com") || movie.streamUrl.contains("hakunaymatata.com"))

    // The effect reruns when the id, the stream url or retryAttempt changes. Each run clears the
    // previous outcome first, so an old YouTube target, source list or error cannot linger.
    LaunchedEffect(movieId, movie.streamUrl, retryAttempt) {
        isResolvingStream = true
        resolutionError = null
        playAsYouTube = null
        resolvedSubtitlesList = emptyList()
        resolvedSourcesList = emptyList()

        val rawStreamUrl = movie.streamUrl.trim()
        // The trailer fallback only feeds the YouTube url. The YouTube check itself looks at
        // rawStreamUrl, so a blank stream url never takes the YouTube route because of its
        // trailer.
        val actualRawUrl = rawStreamUrl.ifBlank { movie.trailerUrl.trim() }

        // 1. Check YouTube route
        val isYouTubeVideo = rawStreamUrl.contains("youtube.com", ignoreCase = true) || rawStreamUrl.contains("youtu.be", ignoreCase = true)
        if (isYouTubeVideo) {
            playAsYouTube = PlayTubeVideo(
                id = movie.id,
                title = movie.title,
                creator = movie.cast.firstOrNull() ?: movie.category,
                description = movie.synopsis,
                quality = "HD",
                duration = movie.duration,
                date = movie.releaseYear.toString(),
                youtubeUrl = actualRawUrl,
                category = movie.category,
                bannerUrl = movie.imgUrl
            )
            // Leaving isResolvingStream true here would hide nothing, because playAsYouTube is
            // checked first. It is still cleared so that state stays consistent.
            isResolvingStream = false
            return@LaunchedEffect
        }

        // 1.5 Resolve sports / web series / highlights content
        val isHoichoi = movie.id.startsWith("hc_") || rawStreamUrl.contains("/hoichoi/")
        val isToffee = movie.id.startsWith("tf_") || movie.id.startsWith("toffee_") || rawStreamUrl.contains("/toffee/")
        val isHighlight = movie.id.startsWith("hl_") || movie.id.contains("highlight")

        // Each prefix is removed at most once, in the listed order, so the compound forms go
        // first. For example "hl_toffee_42" becomes "42", and "sports_tf_7" becomes "tf_7" and
        // then "7".
        val actualId = movie.id
            .removePrefix("sports_toffee_")
            .removePrefix("toffee_hl_")
            .removePrefix("hl_toffee_")
            .removePrefix("tf_mini_")
            .removePrefix("toffee_mini_")
            .removePrefix("tf_series_")
            .removePrefix("toffee_series_")
            .removePrefix("sports_")
            .removePrefix("sport_")
            .removePrefix("toffee_")
            .removePrefix("tf_")
            .removePrefix("hl_")
            .removePrefix("mini_")

        val isWebSeriesOrHoichoi = isHoichoi || isToffee || isHighlight
        if (isWebSeriesOrHoichoi && !isLiveStream) {
            val webGatewaySources: List<StreamSource> = withContext(Dispatchers.IO) {
                emptyList()
            }

            val ytSource = webGatewaySources.find { it.format == "YOUTUBE" || (it.url ?: "").contains("youtube.com", ignoreCase = true) || (it.url ?: "").contains("youtu.be", ignoreCase = true) }
            if (ytSource != null) {
                playAsYouTube = PlayTubeVideo(
                    id = movie.id,
                    title = movie.title,
                    creator = movie.cast.firstOrNull() ?: movie.category,
                    description = movie.synopsis,
                    quality = "HD",
                    duration = movie.duration,
                    date = movie.releaseYear.toString(),
                    youtubeUrl = ytSource.url ?: "",
                    category = movie.category,
                    bannerUrl = movie.imgUrl
                )
                isResolvingStream = false
                return@LaunchedEffect
            } else if (webGatewaySources.isNotEmpty()) {
                resolvedSourcesList = webGatewaySources
                resolvedStreamUrl = webGatewaySources.first().url
                isResolvingStream = false
                return@LaunchedEffect
            }
        }

        // Direct gateway path for sports, Hoichoi, Toffee and highlights
        if (isSports || isHoichoi || isToffee || isHighlight) {
            // For example "/playback/abc" becomes gatewayBase + "/stream/abc". Absolute urls keep
            // their host.
            val liveUrl = if (rawStreamUrl.contains("/playback/")) {
                val streamPath = rawStreamUrl.replace("/playback/", "/stream/")
                if (streamPath.startsWith("http")) streamPath else gatewayBase + streamPath
            } else if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                rawStreamUrl
            } else if (rawStreamUrl.startsWith("/")) {
                gatewayBase + rawStreamUrl
            } else if (isHoichoi) {
                "${gatewayBase}/api/hoichoi/stream/${movie.id}"
            } else if (isToffee || isHighlight) {
                "${gatewayBase}/api/toffee/vod/hls/${actualId}/master.m3u8"
            } else ""

            // A blank liveUrl falls through to step 2. Sports ids are excluded from isMovieBox, so
            // they never reach step 3.
            if (liveUrl.isNotBlank()) {
                val rawOptions = viewModel.sportsServerOptions.value
                // Blank names become 1-based labels ("Server 1", "Server 2", ...). The format is
                // guessed only from a ".m3u8" substring.
                val dynamicSources = rawOptions.mapIndexed { idx, (name, url) ->
                    val sName = name.ifBlank { "Server ${idx + 1}" }
                    val fmt = if (url.contains(".m3u8")) "HLS" else "MP4"
                    StreamSource(sName, "HD", fmt, url)
                }.toMutableList()

                // When liveUrl is already one of the server options, the list is kept as is to
                // avoid a duplicate entry. Otherwise the primary source is prepended at index 0.
                val existingIdx = dynamicSources.indexOfFirst { it.url == liveUrl }
                if (existingIdx >= 0) {
                    resolvedSourcesList = dynamicSources
                    resolvedStreamUrl = liveUrl
                    isResolvingStream = false
                    return@LaunchedEffect
                }

                val sourceName = if (isLiveStream) "Live HD (Primary)" else "Highlights HD"
                dynamicSources.add(0, StreamSource(
                    sourceName = sourceName,
                    resolution = "1080p, 720p",
                    format = if (liveUrl.contains(".m3u8")) "HLS" else "MP4",
                    url = liveUrl
                ))

                resolvedSourcesList = dynamicSources
                resolvedStreamUrl = liveUrl
                isResolvingStream = false
                return@LaunchedEffect
            }
        }

        // 2. Resolve Google Drive, direct links and gateway share ids for non-MovieBox titles
        if (!isMovieBox) {
            val directUrl = if (rawStreamUrl.contains("drive.google.com/file/d/", ignoreCase = true)) {
                // For example ".../file/d/ABC/view" gives "ABC". An empty id falls back to the raw
                // url.
                val fileId = rawStreamUrl.substringAfter("/d/").substringBefore("/")
                if (fileId.isNotBlank()) "$gatewayBase/api/drive/stream/$fileId" else rawStreamUrl
            } else if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                rawStreamUrl
            } else {
                ""
            }

            // Urls already pointing at a stream, download or share link skip direct play and go on
            // to share-id extraction below.
            val isAlreadyStreamable = directUrl.contains("/stream/") || directUrl.contains("/download/") || directUrl.contains("terabox.com/s/") || directUrl.contains("1024terabox.com/s/")
            // isAnimal never plays a direct url; it always ends at its fixed share id.
            if (directUrl.isNotBlank() && !isAlreadyStreamable && !isAnimal && !directUrl.contains("/external/downloads")) {
                resolvedSourcesList = listOf(
                    StreamSource(
                        sourceName = "1080p HD (Direct)",
                        resolution = "1080p, 720p, 480p",
                        format = if (directUrl.contains(".m3u8")) "HLS" else "MP4",
                        url = directUrl
                    )
                )
                resolvedStreamUrl = directUrl
                isResolvingStream = false
                return@LaunchedEffect
            }

            // Share-id sources are tried in order: the fixed id when isAnimal, then a "/stream/"
            // or "/download/" segment of a url without "/api/", then the movie id, then the
            // segment after "/s/" of a share link.
            var teraShareId = if (isAnimal) {
                "1sjOqjs5mw9iyfGH963TDYg"
            } else if (rawStreamUrl.contains("/stream/") && !rawStreamUrl.contains("/api/")) {
                rawStreamUrl.substringAfter("/stream/").substringBefore("/").substringBefore("?").trim()
            } else if (rawStreamUrl.contains("/download/") && !rawStreamUrl.contains("/api/")) {
                // No cut at "/" here, so "/download/abc/x?y" gives "abc/x".
                rawStreamUrl.substringAfter("/download/").substringBefore("?").trim()
            } else if (!rawStreamUrl.contains("terabox.com/s/") && !rawStreamUrl.contains("1024terabox.com/s/")) {
                // The movie id is used as a share id only if it has at least 8 characters, does
                // not start with "mov_" or "hc_", and contains a non-digit.
                if (movie.id.length >= 8 && !movie.id.startsWith("mov_") && !movie.id.startsWith("hc_") && movie.id.any { !it.isDigit() }) {
                    movie.id.trim()
                } else {
                    ""
                }
            } else {
                rawStreamUrl.substringAfter("/s/").substringBefore("?").substringBefore("/").trim()
            }

            if (teraShareId.isNotBlank()) {
                val prefix = gatewayBase
                val hlsMaster = "$prefix/stream/$teraShareId/master.m3u8"
                val hls720 = "$prefix/stream/$teraShareId/720.m3u8"
                val hls480 = "$prefix/stream/$teraShareId/480.m3u8"
                val hls360 = "$prefix/stream/$teraShareId/360.m3u8"
                val downloadUrl = "$prefix/download/$teraShareId"

                // The first entry is the adaptive master, which is also the url started by
                // default.
                resolvedSourcesList = listOf(
                    StreamSource("Auto (Adaptive HLS)", "1080p, 720p, 480p", "HLS", hlsMaster),
                    StreamSource("720p HD", "720p", "HLS", hls720),
                    StreamSource("480p SD", "480p", "HLS", hls480),
                    StreamSource("360p Fast", "360p", "HLS", hls360),
                    StreamSource("Direct MP4", "Original", "MP4", downloadUrl)
                )
                resolvedStreamUrl = hlsMaster
                isResolvingStream = false
                return@LaunchedEffect
            }

            // The last resort is a relative stream path or a trailer that is not on YouTube. If
            // neither exists, an error is shown instead.
            val fallbackUrl = if (rawStreamUrl.startsWith("/")) {
                gatewayBase + rawStreamUrl
            } else if (movie.trailerUrl.isNotBlank() && !movie.trailerUrl.contains("youtube", ignoreCase = true) && !movie.trailerUrl.contains("youtu.be", ignoreCase = true)) {
                movie.trailerUrl
            } else {
                ""
            }

            if (fallbackUrl.isNotBlank()) {
                resolvedSourcesList = listOf(
                    StreamSource("1080p HD", "HD", "Auto", fallbackUrl)
                )
                resolvedStreamUrl = fallbackUrl
            } else {
                resolutionError = "Stream source is currently offline or unavailable for '${movie.title}'."
            }
            isResolvingStream = false
            // Non-isMovieBox titles always stop here and never reach step 3.
            return@LaunchedEffect
        }

        // 3. MovieBox resolver
        try {
            val mbIdRaw = movie.id.removePrefix("mb_")
            // Precedence is subject_id in the url, then the id before "_s", then the url segment
            // after "/stream/mb_", then the id before "_". For example "mb_123_s2_e5" gives "123".
            val resolvedMbId = if (rawStreamUrl.contains("subject_id=")) {
                rawStreamUrl.substringAfter("subject_id=").substringBefore("&").trim()
            } else if (mbIdRaw.contains("_s")) {
                mbIdRaw.substringBefore("_s")
            } else if (rawStreamUrl.contains("/stream/mb_")) {
                rawStreamUrl.substringAfter("/stream/mb_").substringBefore("/").substringBefore("?").substringBefore("_")
            } else {
                mbIdRaw.substringBefore("_")
            }

            // An "S<n>E<n>" match in the title (uppercase only) wins over the id. Otherwise
            // "mb_123_s2_e5" gives season 2 and episode 5, and any missing or non-numeric part
            // defaults to 1.
            val titleSeMatch = Regex("S(\\d+)E(\\d+)").find(movie.title, 0)
            val season = titleSeMatch?.groupValues?.get(1)?.toIntOrNull() ?: if (mbIdRaw.contains("_s")) mbIdRaw.substringAfter("_s").substringBefore("_e").toIntOrNull() ?: 1 else 1
            val episode = titleSeMatch?.groupValues?.get(2)?.toIntOrNull() ?: if (mbIdRaw.contains("_e")) mbIdRaw.substringAfter("_e").toIntOrNull() ?: 1 else 1

            val (webSources, captionsResponse) = viewModel.resolveMovieBoxWebStreams(resolvedMbId, season, episode)
            if (webSources.isNotEmpty()) {
                // Tiers are tried in order: 1080/fhd, then 720/hd, then 480/360, each excluding
                // 4k/2160. After that any HLS source is taken, and finally the first source.
                // Captions are only filled on this path.
                val selectedSource = webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("1080") || r.contains("fhd")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("720") || r.contains("hd")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("480") || r.contains("360")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.format.equals("HLS", ignoreCase = true) || (it.url?.contains(".m3u8") == true) }
                    ?: webSources.first()

                resolvedStreamUrl = selectedSource.url
                resolvedSubtitlesList = captionsResponse.captions
                resolvedSourcesList = webSources
                isResolvingStream = false
                return@LaunchedEffect
            }

            // If no web sources were returned, an absolute raw url is played with an empty server
            // list.
            if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                resolvedStreamUrl = rawStreamUrl
            } else {
                resolutionError = "No stream source available from the gateway for '${movie.title}'."
            }
            isResolvingStream = false

        } catch (e: Exception) {
            resolutionError = "Failed to resolve stream: ${e.message}"
            isResolvingStream = false
        }
    }

    when {
        // Branch order matters: a YouTube target wins over loading, loading wins over an error,
        // and the player shows last.
        playAsYouTube != null -> {
            TvPlayTubePlayer(
                video = playAsYouTube!!,
                onClosePlayer = onClosePlayer
            )
        }
        isResolvingStream -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF07080E)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        color = TvTokens.primaryRed,
                        modifier = Modifier.size(48.dp),
                        strokeWidth = 3.dp
                    )
                    Text(
                        "Connecting Stream...",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        movie.title,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    TvButton(
                        text = "Cancel",
                        primary = false,
                        onClick = onClosePlayer
                    )
                }
            }
        }
        resolutionError != null -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF07080E))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = TvTokens.primaryRed,
                        modifier = Modifier.size(54.dp)
                    )
                    Text(
                        "Stream Connection Notice",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        resolutionError ?: "Unable to stream title.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        TvButton(
                            text = "Retry",
                            icon = Icons.Filled.Refresh,
                            primary = true,
                            onClick = { retryAttempt++ }
                        )
                        TvButton(
                            text = "Back to Catalog",
                            primary = false,
                            onClick = onClosePlayer
                        )
                    }
                }
            }
        }
        else -> {
            val streamUrl = resolvedStreamUrl
            // Nothing is rendered when resolution ends with neither an error nor a url, for
            // example when the chosen source has a null url.
            if (streamUrl != null) {
                TvVideoPlayer(
                    url = streamUrl,
                    title = movie.title,
                    subtitle = "${movie.releaseYear} • ${movie.category}",
                    isLive = isLiveStream,
                    movieId = movie.id,
                    onClose = onClosePlayer,
                    onProgressUpdate = onProgressUpdate,
                    showControls = showControls,
                    externalSubtitles = resolvedSubtitlesList,
                    serverOptions = resolvedSourcesList
                )
            }
        }
    }
}
