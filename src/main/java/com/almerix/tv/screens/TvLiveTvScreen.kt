/*
 * Shows the view model's channels, with duplicate ids removed, in an adaptive grid filtered by a
 * row of category pills whose state is shared with TvLiveTvScreenItemContent. Focus on a card sets
 * focusedChannel, and a 700 ms debounce turns it into previewChannel, which drives the fixed-width
 * column on the right. That column holds TvLiveTvPreview and a schedule built from the channel's
 * current and next program. TvLiveTvPreview builds one player per channel and steps through the
 * channel's stream URLs when one fails. A click goes to onChannelSelected through
 * ChannelClickAction.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvChannelCard
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.delay

/**
 * Live TV: category pills, the channel grid, and an inline preview with the schedule of the
 * focused channel. Clicking a channel plays it full screen.
 */
@Composable
fun TvLiveTvScreen(
    viewModel: StreamingViewModel,
    onChannelSelected: (LiveChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    val rawChannels by viewModel.channelsList.collectAsState()
    // Grid keys are channel ids, so each id is kept once.
    val channels = remember(rawChannels) { rawChannels.distinctBy { it.id } }
    val categories = remember(channels) {
        // Pills list "All" first, then each non-blank category in order of first appearance.
        // Unlike the sports screen, the filter below matches categories exactly, including case.
        listOf("All") + channels.map { it.category }.filter { it.isNotBlank() }.distinct()
    }
    val selectedCategoryState = remember { mutableStateOf("All") }
    val filteredChannels = remember(channels, selectedCategoryState.value) {
        if (selectedCategoryState.value == "All") channels
        else channels.filter { it.category == selectedCategoryState.value }
    }
    val categoryPill = remember(categories) { TvLiveTvScreenItemContent(categories, selectedCategoryState) }

    // The preview follows focus only once it has rested on a channel for 700 ms, so moving
    // across the grid does not start a player for every channel passed.
    var focusedChannel by remember { mutableStateOf<LiveChannel?>(null) }
    // This starts as null, so the placeholder shows until focus has rested on a channel for the
    // full delay.
    var previewChannel by remember { mutableStateOf<LiveChannel?>(null) }
    // Each change of focusedChannel cancels the pending delay and starts a new one. Focus moving
    // off the grid does not clear focusedChannel, so the last previewed channel stays.
    LaunchedEffect(focusedChannel) {
        delay(700)
        previewChannel = focusedChannel
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // The grid column takes all the width the fixed 340 dp preview column leaves.
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Text(text = "Live TV", color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The count reflects the chosen category, not the whole catalog.
            Text(text = "${filteredChannels.size} channels", color = TvTokens.textMuted, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(14.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    count = categories.size,
                    key = TvLiveTvScreenItemKey({ it as Any }, categories),
                    contentType = TvLiveTvScreenItemContentType(TvLiveTvScreenNullItemLambda, categories)
                ) { index -> categoryPill(this, index) }
            }
            Spacer(modifier = Modifier.height(18.dp))
            if (filteredChannels.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "No channels to show yet", color = TvTokens.textMuted, fontSize = 14.sp)
                }
            } else {
                // Cards are at least 180 dp wide, with as many columns as fit.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(180.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 60.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    items(
                        count = filteredChannels.size,
                        key = ItemKeyAt({ (it as LiveChannel).id }, filteredChannels),
                        contentType = ContentTypeAt({ null }, filteredChannels)
                    ) { index ->
                        val channel = filteredChannels[index]
                        // The remembered click object stays the same across recompositions for the
                        // same channel and callback. isSelected marks the previewed channel, which
                        // can lag behind the focused one by up to 700 ms.
                        TvChannelCard(
                            channel = channel,
                            onClick = remember(onChannelSelected, channel) { ChannelClickAction(onChannelSelected, channel) },
                            modifier = Modifier.onFocusChanged { if (it.hasFocus) focusedChannel = channel },
                            isSelected = channel.id == previewChannel?.id
                        )
                    }
                }
            }
        }

        Column(modifier = Modifier.width(340.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // previewChannel is a delegated var, which Kotlin cannot smart-cast, so it is copied
            // into a local val first.
            val channel = previewChannel
            if (channel == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color(0xFF141722), RoundedCornerShape(TvTokens.RadiusCard)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "Focus a channel to preview it", color = TvTokens.textMuted, fontSize = 13.sp)
                }
            } else {
                // TvLiveTvPreview keys its state on channel.id, so a new previewed channel gets a
                // fresh player and candidate list.
                TvLiveTvPreview(channel)
                Text(text = channel.name, color = TvTokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (channel.description.isNotBlank()) {
                    Text(text = channel.description, color = TvTokens.textMuted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                // The schedule shows what the channel data carries: the current and the next program.
                val schedule = remember(channel) {
                    // Only the live entry carries progress. Entries with blank titles are dropped,
                    // so a blank next program leaves one row and two blank programs leave none.
                    listOf(
                        EpgScheduleItem("Now", channel.currentProgram, isLive = true, progress = channel.progress),
                        EpgScheduleItem("Next", channel.nextProgram)
                    ).filter { it.title.isNotBlank() }
                }
                schedule.forEach { entry -> TvLiveTvEpgRow(entry) }
            }
        }
    }
}

/**
 * One schedule line: time, title and, for the live entry, its progress.
 */
@Composable
private fun TvLiveTvEpgRow(entry: EpgScheduleItem) {
    // The row background and padding match the dark card color used by the preview placeholder.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF141722), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The live entry's time label is drawn in the primary red, and other entries are
            // muted.
            Text(
                text = entry.time,
                color = if (entry.isLive) TvTokens.PrimaryRed else TvTokens.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = entry.title, color = TvTokens.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (entry.isLive) {
            Spacer(modifier = Modifier.height(6.dp))
            // The progress is clamped, so 1.3 draws a full bar and -0.2 draws an empty one.
            // Passing it as a lambda lets the bar read the value at draw time.
            LinearProgressIndicator(
                progress = { entry.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = TvTokens.PrimaryRed,
                trackColor = Color(0x33FFFFFF)
            )
        }
    }
}

/**
 * Inline preview of one channel. Each channel gets its own player, released when the preview
 * moves on; a failing URL hands over to the channel's next fallback URL.
 */
@Composable
private fun TvLiveTvPreview(channel: LiveChannel) {
    val context = LocalContext.current
    // The stream URL comes first, followed by the fallbacks, with blanks and repeats removed. For
    // example, "a" with fallbacks ["", "a", "b"] gives ["a", "b"]. The list is fixed per channel
    // id.
    val previewCandidateUrls = remember(channel.id) {
        (listOf(channel.streamUrl) + channel.streamUrlsFallback).filter { it.isNotBlank() }.distinct()
    }
    // The loading text shows while this is false. Nothing in this function sets it. It goes only
    // to TvLiveTvScreenPreviewListener.
    val isPreviewReadyState = remember(channel.id) { mutableStateOf(false) }
    // This index selects the candidate URL, and changing it restarts the load effect below.
    val previewFallbackIndexState = remember(channel.id) { mutableIntStateOf(0) }
    // Keying on channel.id builds a new player for each channel. The DisposableEffect on that
    // player runs its returned disposable when the player is replaced or the preview leaves
    // composition.
    val previewPlayer = remember(channel.id) { ExoPlayer.Builder(context).build() }
    val listener = remember(previewPlayer) {
        TvLiveTvScreenPreviewListener(isPreviewReadyState, previewPlayer, previewCandidateUrls, previewFallbackIndexState)
    }
    DisposableEffect(previewPlayer) {
        previewPlayer.addListener(listener)
        // The returned object is the DisposableEffect result, so its dispose runs against this
        // same player and listener pair.
        TvLiveTvScreenPreviewDisposable(previewPlayer, listener)
    }
    // The effect reloads when either the player or the candidate index changes. With no
    // candidates, getOrNull(0) is null and nothing is loaded, so the loading text remains.
    LaunchedEffect(previewPlayer, previewFallbackIndexState.intValue) {
        val url = previewCandidateUrls.getOrNull(previewFallbackIndexState.intValue) ?: return@LaunchedEffect
        // A stream type the player cannot build a source for counts as a failed candidate.
        try {
            previewPlayer.setMediaItem(MediaItem.fromUri(url))
            previewPlayer.prepare()
            previewPlayer.play()
        } catch (e: Exception) {
            // The index advances only while a later candidate exists, and the increment restarts
            // this effect with that URL. With three candidates, a failure at index 2 leaves the
            // index at 2.
            if (previewFallbackIndexState.intValue + 1 < previewCandidateUrls.size) previewFallbackIndexState.intValue++
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(TvTokens.RadiusCard))
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The view is created once with its controls hidden. update runs again on recomposition
        // and attaches whichever player is current, so the view is reused across channels.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false } },
            update = { it.player = previewPlayer },
            modifier = Modifier.fillMaxSize()
        )
        // The text sits above the player view in the Box and disappears once the ready flag turns
        // true.
        if (!isPreviewReadyState.value) {
            Text(text = "Loading preview…", color = Color.White, fontSize = 12.sp)
        }
    }
}
