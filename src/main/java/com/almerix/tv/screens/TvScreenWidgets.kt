/*
 * Shared Compose pieces for the TV screens: a pulsing placeholder for loading, wrappers for images
 * and pill chips, and cards for videos and sports matches. The match card and its private TeamLine
 * decide what to show from the match strings alone. A status of "live" in any case switches to the
 * red badge with the minute, and any non-blank score replaces the start time with a score column
 * for both teams. The chips and the match card get focus and click handling from tvFocusable,
 * while the video card delegates everything to TvMediaCard.
 */
package com.almerix.tv.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.almerix.tv.components.TvMediaCard
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable
import com.example.data.PlayTubeVideo

/** Pulsing grey blocks (a hero and two rows of posters) shown while Home has nothing to show. */
@Composable
fun TvShimmerLoadingPlaceholder(modifier: Modifier = Modifier) {
    // Alpha moves from 0.35 to 0.8 over 900 ms and back, forever. The value is read inside
    // graphicsLayer, so the whole column pulses at the layer stage without recomposing the blocks.
    val pulse = rememberInfiniteTransition(label = "tv_shimmer")
        .animateFloat(0.35f, 0.8f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "tv_shimmer_alpha")
    // Clipping comes before background, so the grey fill takes the rounded card shape. Each block
    // appends its own size to this shared chain.
    val block = Modifier.clip(RoundedCornerShape(TvTokens.RadiusCard)).background(TvTokens.SurfaceVariant)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = pulse.value }
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(TvTokens.SpaceMd)
    ) {
        Box(block.fillMaxWidth().height(300.dp))
        // Two rows of six poster blocks, each 150 by 220 dp, so one row is 900 dp plus five gaps
        // wide.
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(TvTokens.SpaceSm)) {
                repeat(6) { Box(block.size(150.dp, 220.dp)) }
            }
        }
    }
}

/** Coil image; a failed or empty [model] draws nothing, leaving whatever sits behind it. */
@Composable
fun TvAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Every argument passes straight to AsyncImage, with no placeholder or error painter added.
    AsyncImage(model = model, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}

/** Pill chip; the selected one is filled red. */
@Composable
fun TvFocusableCategoryButton(text: String, isSelected: Boolean, onClick: () -> Unit) {
    // The background is applied before the padding, so the red or grey fill also covers the 18 by
    // 9 dp inset around the text.
    Text(
        text = text,
        color = if (isSelected) Color.White else TvTokens.TextSecondary,
        fontSize = TvTokens.FontBody,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
        modifier = Modifier
            .tvFocusable(shape = RoundedCornerShape(TvTokens.RadiusPill), onClick = onClick)
            .background(if (isSelected) TvTokens.PrimaryRed else TvTokens.SurfaceVariant)
            .padding(horizontal = 18.dp, vertical = 9.dp)
    )
}

/**
 * Sports filters reuse the category chip unchanged, so the two look and behave alike.
 */
@Composable
fun TvSportsFilterChip(label: String, isSelected: Boolean, onClick: () -> Unit) =
    TvFocusableCategoryButton(text = label, isSelected = isSelected, onClick = onClick)

/** Wide video card: thumbnail, title, channel, and the duration as a badge. */
@Composable
fun TvFocusableYouTubeCard(video: PlayTubeVideo, onClick: () -> Unit) = TvMediaCard(
    title = video.title,
    subtitle = video.channelName,
    imageUrl = video.thumbnailUrl,
    progressLabel = video.duration.takeIf { it.isNotBlank() },
    isWide = true,
    onClick = onClick
)

/**
 * Match card: competition and status (LIVE in red, with the minute), the two teams with their
 * logos, and the score once there is one, or else the start time.
 */
@Composable
fun TvSportsMatchCard(match: TvSportsMatch, onClick: () -> Unit) {
    // A status counts as live only if it equals "live" ignoring case. For example, "LIVE" and
    // "Live" count, but "in play" does not.
    val isLive = match.status.equals("live", ignoreCase = true)
    // One non-blank score is enough to show scores for both teams. For example, home "2" with away
    // "" passes a non-null score to both lines, and the away line shows empty text.
    val hasScore = match.homeScore.isNotBlank() || match.awayScore.isNotBlank()
    Column(
        modifier = Modifier
            .width(300.dp)
            .tvFocusable(onClick = onClick)
            .background(TvTokens.CardBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = match.competitionName.ifBlank { match.sportType },
                color = TvTokens.TextMuted,
                fontSize = TvTokens.FontCaption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // When live, the badge is "LIVE" plus the minute if present, so minute "67'" gives
            // "LIVE 67'" and a blank minute gives "LIVE". Otherwise it is the status in upper
            // case, so "finished" becomes "FINISHED"; a blank status hides the badge.
            val status = if (isLive) listOf("LIVE", match.liveMinute).filter { it.isNotBlank() }.joinToString(" ") else match.status.uppercase()
            if (status.isNotBlank()) {
                Text(
                    text = status,
                    color = Color.White,
                    fontSize = TvTokens.FontBadge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(if (isLive) TvTokens.LiveBadge else TvTokens.CardOverlay, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        // takeIf turns the score into null when there is no score, and TeamLine reads null as
        // "hide the score column".
        TeamLine(match.homeTeamName, match.homeTeamLogo, match.homeScore.takeIf { hasScore })
        TeamLine(match.awayTeamName, match.awayTeamLogo, match.awayScore.takeIf { hasScore })
        // The start time appears only when no score is shown, so it never sits beside a score.
        if (!hasScore) {
            Text(match.startTime, color = TvTokens.TextSecondary, fontSize = TvTokens.FontCaption, maxLines = 1)
        }
    }
}

/**
 * A 28 dp slot with 14 dp corners is a circle that stays grey when the logo URL is blank or fails
 * to load. The name takes the leftover width with an ellipsis, and the score is drawn at the right
 * only when it is not null.
 */
@Composable
private fun TeamLine(name: String, logoUrl: String, score: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(28.dp).clip(RoundedCornerShape(14.dp)).background(TvTokens.SurfaceVariant)) {
            if (logoUrl.isNotBlank()) TvAsyncImage(logoUrl, name, Modifier.size(28.dp), ContentScale.Fit)
        }
        Text(
            text = name,
            color = TvTokens.TextPrimary,
            fontSize = TvTokens.FontCardTitle,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (score != null) {
            Text(score, color = TvTokens.TextPrimary, fontSize = TvTokens.FontCardTitle, fontWeight = FontWeight.Black)
        }
    }
}
