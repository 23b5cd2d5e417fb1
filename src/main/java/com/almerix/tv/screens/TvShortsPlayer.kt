/*
 * Plays a vertical feed of short episodes full screen on a TV, driven by the remote. The
 * composable keeps the current series, episode index, play, drawer, heart and notice flags as
 * MutableState holders. It hands those same holders to a player listener, a key handler and the
 * drawer's click action, so changes they make recompose this screen. Each resolved video URL gets
 * its own ExoPlayer, and effects keyed on the episode index prefetch the next shorts, report the
 * selection to the view model and move focus. Playback is paused and covered by a subscription
 * gate once a locally stored seven-day trial has passed without an active subscription.
 */
package com.almerix.tv.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.data.ProceduralQrCode
import com.example.data.ShortEpisode
import com.example.data.ShortSeries
import com.example.data.ShortsPreloadManager
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvButton
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.delay

/**
 * series is only the starting point, because the screen can switch to other entries of the view
 * model's series list. initialEpisode is one-based, and onBackClick is handed both to the key
 * handler and to the gate's exit button.
 */
@Composable
fun TvShortsPlayer(
    series: ShortSeries,
    initialEpisode: Int = 1,
    viewModel: StreamingViewModel,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Passed on as a State object rather than unwrapped, so the listener and key handler read the
    // latest series list at the moment they act, not a snapshot from an older composition.
    val allSeriesList = viewModel.shortSeriesList.collectAsState()

    // Current series (reactive — lets next/prev jump across different short series).
    val currentSeries = remember(series.id) { mutableStateOf<ShortSeries?>(series) }
    // Falls back to the argument if the holder is ever set to null.
    val selectedSeries = currentSeries.value ?: series
    // Keyed on the episode list as well as the id, so a refreshed list for the same series is
    // picked up. A series with no episodes gets one placeholder episode, which keeps the list
    // non-empty so that first() below cannot throw.
    val episodes = remember(selectedSeries.id, selectedSeries.episodes) {
        selectedSeries.episodes.ifEmpty {
            listOf(
                ShortEpisode(
                    "${selectedSeries.id}_tv_fallback",
                    selectedSeries.id,
                    selectedSeries.title,
                    1,
                    "EP 1: Pilot",
                    "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
                    selectedSeries.coverUrl
                )
            )
        }
    }

    // The index is kept with the player, not per series: moving to another series sets the
    // series and its index together (0 going forward, the last episode going back).
    val currentEpIndex = remember(series.id) {
        // Converts the one-based argument to a clamped index. For example, 1 gives 0, 0 gives -1
        // and is raised to 0, and 12 with five episodes gives 11, which is lowered to 4. Because
        // this is keyed on series.id, it is computed once per incoming series with the episode
        // list of that moment.
        mutableStateOf((initialEpisode - 1).coerceIn(0, (episodes.size - 1).coerceAtLeast(0)))
    }
    var episodeIndex by currentEpIndex
    // If the index points past a shorter list, such as index 7 after switching to a series with
    // three episodes, getOrNull returns null and the first episode is shown instead.
    val episode = episodes.getOrNull(episodeIndex) ?: episodes.first()

    // Starts true so a short plays as soon as its player is ready. The holder itself, not just its
    // value, is shared with the listener, key handler and drawer so they can toggle it.
    val isPlayingState = remember { mutableStateOf(true) }
    var isPlaying by isPlayingState
    // Kept only inside this composable; no other component receives it, and the effect below
    // applies it to every new player.
    var isMuted by remember { mutableStateOf(false) } // Tracks muted status (false = unmuted)
    val showDrawerState = remember { mutableStateOf(false) }
    var showEpisodesDrawer by showDrawerState
    val showHeartPopupState = remember { mutableStateOf(false) } // heart pop popup
    var showHeartPopup by showHeartPopupState
    // Center banner used to announce the next/prev short when it auto-advances.
    val transitionNoticeState = remember { mutableStateOf<String?>(null) }
    var transitionNotice by transitionNoticeState
    // The effect restarts whenever the text changes, so a new notice shown within 1800 ms gets a
    // full 1800 ms of its own. Setting the same text again while it is still showing does not
    // restart the timer.
    LaunchedEffect(transitionNotice) {
        if (transitionNotice != null) { delay(1800); transitionNotice = null }
    }

    // ── Trial / subscription gate ──────────────────────────────────────────────
    val subscriptionStatus by viewModel.subscriptionStatus.collectAsState()
    // Any casing of Active counts as subscribed, and every other status is treated as not
    // subscribed.
    val isSubscribed = remember(subscriptionStatus) { subscriptionStatus.equals("Active", ignoreCase = true) }
    val prefs = remember { context.getSharedPreferences("swapnoflix_tv_prefs", Context.MODE_PRIVATE) }
    val trialStart = remember {
        // A stored value of 0 means the trial never started. On the first open of this screen on a
        // device, the current time is saved and the trial counts from that moment.
        var start = prefs.getLong("tv_trial_start_epoch", 0L)
        if (start == 0L) { start = System.currentTimeMillis(); prefs.edit().putLong("tv_trial_start_epoch", start).apply() }
        start
    }
    // Captured once when the screen first composes, so the trial cannot run out while the screen
    // stays open; the check is repeated only when the screen is opened again.
    val now = remember { System.currentTimeMillis() }
    // The limit is seven days, or 604,800,000 ms. If the clock reads earlier than the stored
    // start, the elapsed time is clamped to 0 and the device still counts as within the trial.
    val withinTrial = (now - trialStart).coerceAtLeast(0L) < (7L * 24L * 60L * 60L * 1000L)
    // Subscribers are never blocked; others are blocked only after the trial window has passed.
    val isPlaybackBlocked = !isSubscribed && !withinTrial

    // Liked status state
    val likedIds by viewModel.likedShortEpisodeIds.collectAsState()
    // Recomputed on every change to the liked set or the episode, so the heart icon follows likes
    // made through the key handler.
    val isLiked = likedIds.contains(episode.id)

    val videoUrl = episode.videoUrl
    // A path starting with a slash is joined to the gateway base with exactly one slash between
    // them, so base X/ and path /ep.mp4 give X/ep.mp4. Full URLs pass through trimmed but
    // otherwise unchanged.
    val resolvedUrl = remember(videoUrl) {
        val raw = episode.videoUrl.trim()
        if (raw.startsWith("/")) {
            "${viewModel.gatewayBaseUrl.trimEnd('/')}$raw"
        } else {
            raw
        }
    }

    // ── Instant-play prefetching ──────────────────────────────────────────────
    // Warm the cache for the next two shorts and mark the current episode as selected.
    LaunchedEffect(episodeIndex, selectedSeries.id) {
        // Resolved the same way as resolvedUrl above so that the prefetched entries match the URLs
        // the players will later load.
        val gw = viewModel.gatewayBaseUrl.trimEnd('/')
        // Takes at most the next two episodes after the current one. With six episodes at index 4,
        // only episode index 5 is taken, and at the last episode the list is empty.
        val upcoming = episodes.drop(episodeIndex + 1).take(2).map { ep ->
            val u = ep.videoUrl.trim()
            if (u.startsWith("/")) "$gw$u" else u
        }
        ShortsPreloadManager.preloadEpisodes(context, upcoming)
        // Runs after the preload call, once per change of index or series, so the view model
        // always hears about the episode now on screen.
        viewModel.selectShortEpisode(episode)
    }

    // A fresh player is built whenever the resolved URL changes.
    val player = remember(resolvedUrl) {
        ShortsPreloadManager.createOptimizedPlayer(context).apply {
            // A blank URL leaves the new player without a media item, so the frame shows nothing
            // but the backdrop.
            if (resolvedUrl.isNotBlank()) {
                // A stream type the player cannot build a source for leaves it empty instead of
                // closing the app.
                try {
                    setMediaItem(MediaItem.fromUri(resolvedUrl))
                    prepare()
                } catch (e: Exception) { }
            }
        }
    }

    // Ending a short moves to the next one; the player is released when it is replaced or the
    // screen closes.
    DisposableEffect(player) {
        // The states go in as holders, not values, so the listener can read and change the index,
        // play flag, notice and series that this screen observes.
        val listener = TvShortsPlayerListener(episodes, currentEpIndex, isPlayingState, transitionNoticeState, allSeriesList, currentSeries)
        player.addListener(listener)
        // Its dispose step runs before the next player's effect starts or when the screen leaves
        // composition.
        PlayerListenerDisposable(player, listener)
    }

    // Playback state watcher for audio muted / unmuted & play/pause; a new player gets the same
    // state
    LaunchedEffect(player, isPlaying, isMuted, isPlaybackBlocked) {
        // Mute is applied as volume 0, and unmuted as full volume 1.
        player.volume = if (isMuted) 0f else 1f
        // A blocked screen pauses the player even while isPlaying stays true, so the play flag
        // does not need changing when the gate appears.
        if (isPlaying && !isPlaybackBlocked) player.play() else player.pause()
    }

    // Focus returns to the player after each move, and goes to the current episode while the
    // drawer is open so the remote can walk the list.
    val focusRequester = remember { FocusRequester() }
    // Attached only to the card of the current episode, so requesting it lands on that card.
    val drawerFocusRequester = remember { FocusRequester() }
    LaunchedEffect(episodeIndex, selectedSeries.id, showEpisodesDrawer) {
        // Runs again after each episode or series change and each time the drawer opens or closes.
        requestPlayFocus(if (showEpisodesDrawer) drawerFocusRequester else focusRequester)
    }

    // focusRequester sits before focusable so the requester targets this Box's own focus node.
    // onPreviewKeyEvent sees keys before any focused child, drawer cards included, so the key
    // handler acts first on every press.
    Box(Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(focusRequester)
        .focusable()
        .onPreviewKeyEvent(
            TvShortsPlayerKeyHandler(
                viewModel, episode, onBackClick, showDrawerState, episodes, currentEpIndex,
                isPlayingState, transitionNoticeState, allSeriesList, currentSeries, showHeartPopupState
            )
        ), contentAlignment = Alignment.TopStart) {

        // Backdrop: the episode thumbnail, zoomed to fill the screen
        AsyncImage(
            model = episode.thumbnailUrl.takeIf { it.isNotBlank() } ?: selectedSeries.coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().scale(1.25f),
            contentScale = ContentScale.Crop
        )
        // Dark translucent mask over the backdrop
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.82f)))

        // Foreground central ExoPlayer in a portrait 9:16 frame with border
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight(0.92f)
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(18.dp))
                .border(2.dp, Color(0xFFE50914).copy(alpha = 0.6f), RoundedCornerShape(18.dp))
        ) {
            // The surrounding frame is 92% of the screen height with a 9:16 width; on a screen
            // 1080 dp high that is 993.6 by about 558.9 dp.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The built-in controls are off, so the only controls are the key handler
                        // and the overlays drawn in this frame.
                        useController = false
                        // Zoom fills the whole frame and crops any video that is not itself 9:16.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                },
                // Each short has its own player, so the view is pointed at the current one.
                update = { it.player = player },
                modifier = Modifier.fillMaxSize()
            )

            // Center Overlay Pause Button
            if (!isPlaying) {
                // Shown only for a user pause; a blocked screen keeps isPlaying true and relies on
                // the gate instead.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(42.dp), tint = Color.White)
                    }
                }
            }

            // Render centered heart overlays on love watch
            if (showHeartPopup) {
                // The timer lives only while the heart is in composition. Setting the flag to true
                // again while it is already showing does not restart the 800 ms.
                LaunchedEffect(Unit) { delay(800); showHeartPopup = false }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(imageVector = Icons.Default.Favorite, contentDescription = null, modifier = Modifier.size(90.dp), tint = Color(0xFFE50914))
                }
            }
        }

        // Toast Notice Layer
        AnimatedVisibility(
            visible = transitionNotice != null,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut()
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.Black.copy(alpha = 0.85f),
                border = BorderStroke(1.5.dp, Color(0xFFE50914))
            ) {
                // The empty-string fallback covers the exit animation, which keeps drawing this
                // text after the notice has already been cleared to null.
                Text(text = transitionNotice ?: "", modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Left anchored series info
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = TvTokens.SafeMarginHorizontal)
                .width(320.dp)
        ) {
            Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE50914)) {
                Text(text = "ON FEED • SHORTS", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(10.dp))
            // Follows selectedSeries, so the title changes when the feed moves into another
            // series.
            Text(text = selectedSeries.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            Text(text = episode.title, color = Color(0xFF00FFC4), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(text = selectedSeries.synopsis, color = Color.LightGray, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
            Spacer(Modifier.height(14.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Gray)
                Spacer(Modifier.width(6.dp))
                Text(text = "${selectedSeries.studio} • ${selectedSeries.category}", color = Color.LightGray, fontSize = 12.sp)
            }
        }

        // Right Anchored actions column
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = TvTokens.SafeMarginHorizontal)
                .width(220.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Current episode counter
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1F1F2E),
                border = BorderStroke(1.dp, Color.DarkGray)
            ) {
                Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("CURRENT EPISODE", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // Uses the episode's own number from the data, while the drawer numbers rows
                    // by list position. The two can differ if the numbering in the data has gaps.
                    Text(text = "${episode.episodeNumber} / ${episodes.size}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
            }

            // Like status and count
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF1F1F2E)) {
                Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Filled and red when the episode's id is in the liked set, outlined and white
                    // otherwise.
                    Icon(
                        imageVector = if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (isLiked) Color(0xFFE50914) else Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    // Displayed as the text stored on the episode; nothing here updates it when a
                    // like is toggled.
                    Text(text = episode.likesCount, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Remote control hints bar
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = TvTokens.SafeMarginVertical)
                .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(20.dp))
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Labels only; the key presses themselves are interpreted by the key handler on the
            // root Box.
            Text("▲ / ▼ Next/Prev Short", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("", color = Color.Gray)
            Text("◄ Episodes Drawer", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("", color = Color.Gray)
            Text("OK Play/Pause", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("", color = Color.Gray)
            Text("► Like", color = Color(0xFFE50914), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("", color = Color.Gray)
            Text("BACK Exit", color = Color.LightGray, fontSize = 11.sp)
        }

        // Left Drawer Episodes Index List menu
        AnimatedVisibility(
            visible = showEpisodesDrawer,
            modifier = Modifier.align(Alignment.CenterStart),
            enter = slideInHorizontally { -it },
            exit = slideOutHorizontally { -it }
        ) {
            // The drawer is 360 dp wide and slides in from its own width off the left edge.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(360.dp)
                    .background(Color(0xFF101018))
                    .padding(24.dp)
            ) {
                Column {
                    Text(text = "Episodes (${episodes.size})", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Text(text = selectedSeries.title, color = Color.LightGray, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each key is built from the position and the id, as 3_abc for id abc at
                        // index 3, so duplicate ids in one list still get distinct keys.
                        items(
                            count = episodes.size,
                            key = LazyItemKey({ index, ep -> "${index}_${(ep as ShortEpisode).id}" }, episodes),
                            contentType = LazyItemContentType(episodes)
                        ) { index ->
                            val ep = episodes[index]
                            // Focus state belongs to each row and only drives the highlight color
                            // of its card.
                            var focused by remember { mutableStateOf(false) }
                            val isCurrentEp = episodeIndex == index
                            // The current row alone carries the drawer focus requester and the red
                            // border. The click action receives the row index together with the
                            // shared index, play and drawer holders.
                            Card(
                                onClick = EpisodeSelectAction(index, currentEpIndex, isPlayingState, showDrawerState),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (isCurrentEp) Modifier.focusRequester(drawerFocusRequester) else Modifier)
                                    .onFocusChanged { focused = it.isFocused }
                                    .then(
                                        if (isCurrentEp) Modifier.border(1.5.dp, Color(0xFFE50914), RoundedCornerShape(12.dp)) else Modifier
                                    ),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (focused) Color.White.copy(alpha=0.1f) else Color.Transparent,
                                    contentColor = Color.White
                                )
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // One-based position in the list, unlike the episode number
                                    // shown in the counter.
                                    Text(text = "${index + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
                                    Text(text = ep.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Subscription gate — shown above everything once the 7-day TV trial has
        // ended without an active subscription.
        if (isPlaybackBlocked) {
            // The zIndex keeps this layer above every sibling in the root Box. Its near-opaque
            // background hides the feed underneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFA080A12))
                    .zIndex(500f)
                    .padding(36.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.widthIn(max = 760.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF141724)
                    ),
                    border = BorderStroke(2.dp, TvTokens.PrimaryRed)
                ) {
                    Row(
                        modifier = Modifier.padding(32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(32.dp)
                    ) {
                        // QR Card
                        Box(
                            modifier = Modifier
                                .size(180.dp)
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            ProceduralQrCode("https://streaming-portal.example/subscribe", modifier = Modifier.fillMaxSize())
                        }

                        // Info and banner text column
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = TvTokens.PrimaryRed.copy(alpha = 0.2f),
                                border = BorderStroke(1.dp, TvTokens.PrimaryRed)
                            ) {}
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Subscribe to Continue Watching",
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Your 7-day Android TV free trial has expired. To continue streaming unlimited shorts, movies, and live TV channels, please activate an active subscription.",
                                color = TvTokens.TextMuted,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Instant activation with SwapnoPay (bKash, Nagad, Rocket, Upay). Scan the QR code or visit streaming-portal.example.",
                                color = Color(0xFFFFCC00),
                                fontSize = 11.sp
                            )
                            Spacer(Modifier.height(20.dp))
                            // Uses the same callback as the back key, so leaving from the gate
                            // behaves like leaving the feed.
                            TvButton(
                                text = "✕ Exit Player",
                                onClick = onBackClick,
                                primary = true
                            )
                        }
                    }
                }
            }
        }
    }
}
