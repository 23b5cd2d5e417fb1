package com.almerix.tv.player

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable
import com.example.data.PlayTubeVideo
import kotlinx.coroutines.delay

/**
 * PlayTube player: a YouTube url plays in the YouTube embed (WebView + JS bridge), any other url
 * plays directly in ExoPlayer. Back closes it.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TvPlayTubePlayer(video: PlayTubeVideo, onClose: () -> Unit) {
    val context = LocalContext.current
    val youTubeId = remember(video.streamUrl) { youTubeVideoId(video.streamUrl) }
    val currentEngine = remember(video.id, video.streamUrl) {
        mutableStateOf(if (youTubeId != null) TvPlayTubeEngine.YOUTUBE_EMBED else TvPlayTubeEngine.DIRECT_EXOPLAYER)
    }
    // The key handler needs a player in both engines.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val isYouTubeReady = remember { mutableStateOf(false) }
    val isExoBuffering = remember { mutableStateOf(false) }
    val exoPlayerDurationMs = remember { mutableLongStateOf(0L) }
    val exoPlayerPositionMs = remember { mutableLongStateOf(0L) }
    val feedbackToast = remember { mutableStateOf("") }
    val isControlsVisible = remember { mutableStateOf(true) }
    val lastInteractionTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val rootFocusRequester = remember { FocusRequester() }

    val listener = remember(exoPlayer) {
        TvPlayTubeListener(exoPlayer, isExoBuffering, exoPlayerDurationMs, currentEngine, isPlaying)
    }
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        TvPlayTubeExoDisposable(exoPlayer, listener)
    }
    DisposableEffect(Unit) {
        TvPlayTubeWebViewDisposable(webViewRef)
    }

    LaunchedEffect(currentEngine.value, video.streamUrl) {
        if (currentEngine.value == TvPlayTubeEngine.DIRECT_EXOPLAYER && video.streamUrl.isNotBlank()) {
            try {
                exoPlayer.setMediaItem(MediaItem.fromUri(video.streamUrl))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            } catch (e: Exception) {
                feedbackToast.value = "This video can't be played"
            }
        }
    }
    LaunchedEffect(currentEngine.value) {
        while (currentEngine.value == TvPlayTubeEngine.DIRECT_EXOPLAYER) {
            exoPlayerPositionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            delay(500L)
        }
    }
    LaunchedEffect(feedbackToast.value) {
        if (feedbackToast.value.isNotEmpty()) {
            delay(1_500L)
            feedbackToast.value = ""
        }
    }
    LaunchedEffect(isControlsVisible.value, lastInteractionTime.longValue) {
        if (isControlsVisible.value) {
            delay(4_000L)
            isControlsVisible.value = false
        }
    }
    LaunchedEffect(Unit) {
        delay(60L)
        try {
            rootFocusRequester.requestFocus()
        } catch (e: Exception) {
            // not attached yet
        }
    }

    val keyHandler = TvPlayTubeKeyHandler(
        exoPlayer = exoPlayer,
        onClose = onClose,
        lastInteractionTime = lastInteractionTime,
        isControlsVisible = isControlsVisible,
        currentEngine = currentEngine,
        webViewRef = webViewRef,
        isPlaying = isPlaying,
        feedbackToast = feedbackToast,
        exoPlayerPositionMs = exoPlayerPositionMs
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocusRequester)
            .focusable()
    ) {
        when (currentEngine.value) {
            TvPlayTubeEngine.YOUTUBE_EMBED -> AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Keys stay with Compose; the page is driven through the JS functions.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        setBackgroundColor(AndroidColor.BLACK)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        webViewClient = TvPlayTubeWebViewClient()
                        webChromeClient = WebChromeClient()
                        addJavascriptInterface(TvPlayTubeJsBridge(isYouTubeReady, isPlaying, feedbackToast), "PlayTubeBridge")
                        loadDataWithBaseURL("https://www.youtube.com", youTubeEmbedPage(youTubeId ?: ""), "text/html", "utf-8", null)
                        webViewRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            TvPlayTubeEngine.DIRECT_EXOPLAYER -> AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        keepScreenOn = true
                        isFocusable = false
                        player = exoPlayer
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        val loading = if (currentEngine.value == TvPlayTubeEngine.YOUTUBE_EMBED) !isYouTubeReady.value else isExoBuffering.value
        if (loading) {
            CircularProgressIndicator(
                color = TvTokens.PrimaryRed,
                strokeWidth = 3.dp,
                modifier = Modifier.align(Alignment.Center).size(48.dp)
            )
        }

        if (isControlsVisible.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color(0x99000000))
                    .padding(horizontal = 32.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tvFocusable(shape = RoundedCornerShape(22.dp), onClick = onClose)
                        .background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.Center
                ) {
                    backArrowIcon()
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(video.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOf(video.channelName, video.views).filter { it.isNotBlank() }.joinToString(" • "),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
            }
            if (currentEngine.value == TvPlayTubeEngine.DIRECT_EXOPLAYER && exoPlayerDurationMs.longValue > 0L) {
                LinearProgressIndicator(
                    progress = { (exoPlayerPositionMs.longValue.toFloat() / exoPlayerDurationMs.longValue).coerceIn(0f, 1f) },
                    color = TvTokens.PrimaryRed,
                    trackColor = Color(0x44FFFFFF),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 24.dp)
                        .height(4.dp)
                )
            }
        }

        if (feedbackToast.value.isNotEmpty()) {
            Text(
                feedbackToast.value,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 22.dp, vertical = 12.dp)
            )
        }
    }
}

/** The video id of a youtube.com / youtu.be url, or null when the url is not a YouTube video. */
internal fun youTubeVideoId(url: String): String? {
    val u = url.trim()
    if (!u.contains("youtube.com", ignoreCase = true) && !u.contains("youtu.be", ignoreCase = true)) return null
    val match = Regex("(?:v=|youtu\\.be/|/embed/|/shorts/|/live/|/v/)([A-Za-z0-9_-]{6,})").find(u)
    return match?.groupValues?.get(1)
}

/**
 * The embed page: the IFrame player reports to PlayTubeBridge (TvPlayTubeJsBridge) and defines
 * togglePlayPause, playVideo, pauseVideo and seekRelative for TvPlayTubeKeyHandler.
 */
private fun youTubeEmbedPage(videoId: String): String = """
<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}#player{width:100%;height:100%}</style>
</head><body><div id="player"></div>
<script>
var player = null;
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', {
    width: '100%', height: '100%', videoId: '$videoId',
    playerVars: { autoplay: 1, controls: 0, rel: 0, modestbranding: 1, playsinline: 1, fs: 0, iv_load_policy: 3 },
    events: {
      onReady: function (e) { e.target.playVideo(); PlayTubeBridge.onReady(); },
      onStateChange: function (e) { PlayTubeBridge.onStateChange(e.data); },
      onError: function (e) { PlayTubeBridge.onError(e.data); }
    }
  });
}
function togglePlayPause() {
  if (!player || !player.getPlayerState) return;
  if (player.getPlayerState() === 1) player.pauseVideo(); else player.playVideo();
}
function playVideo() { if (player && player.playVideo) player.playVideo(); }
function pauseVideo() { if (player && player.pauseVideo) player.pauseVideo(); }
function seekRelative(s) {
  if (!player || !player.getCurrentTime) return;
  player.seekTo(Math.max(0, player.getCurrentTime() + s), true);
}
</script>
<script src="https://www.youtube.com/iframe_api"></script>
</body></html>
""".trimIndent()
