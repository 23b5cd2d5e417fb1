package com.almerix.tv.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * Poster (or, with [isWide], 16:9) card with the title and subtitle below it.
 *
 * The image sits over a plain placeholder (a coloured box with the title), which a missing or
 * failed image leaves in place. A logo ([isLogo]) is fitted with padding instead of cropped.
 * Top-left badge: [badgeText], else [label], else [liveStatus], else HOT/SERIES; it is red when
 * [isLive] or when it reads LIVE. [progressLabel] is a top-right badge, [rating] a bottom-right
 * star, [watchProgress] (0..1) a red bar along the bottom. [autoFocus] takes focus on first
 * composition; [isPinningActive] keeps the card composed by its lazy row while it is off screen.
 */
@Composable
fun TvMediaCard(
    title: String,
    subtitle: String,
    imageUrl: String?,
    rating: Float? = null,
    modifier: Modifier = Modifier,
    badgeText: String? = null,
    label: String? = null,
    isLive: Boolean = false,
    liveStatus: String? = null,
    progressLabel: String? = null,
    watchProgress: Float? = null,
    isWide: Boolean = false,
    isLogo: Boolean = false,
    isPinningActive: Boolean = false,
    isSeries: Boolean = false,
    isHotMovie: Boolean = false,
    autoFocus: Boolean = false,
    onClick: () -> Unit
) {
    val requester = remember { FocusRequester() }
    if (autoFocus) {
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    if (isPinningActive) {
        val pinnable = LocalPinnableContainer.current
        DisposableEffect(pinnable) {
            val handle = pinnable?.pin()
            onDispose { handle?.release() }
        }
    }
    val badge = badgeText ?: label ?: liveStatus?.takeIf { it.isNotBlank() }
        ?: if (isHotMovie) "HOT" else if (isSeries) "SERIES" else null
    Column(modifier = modifier.width(if (isWide) 260.dp else 150.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isWide) 146.dp else 220.dp)
                .tvFocusable(requester = requester, onClick = onClick)
                .background(TvTokens.CardBackground)
        ) {
            CardImage(imageUrl, title, TvTokens.TextMuted, if (isLogo) ContentScale.Fit else ContentScale.Crop, if (isLogo) 20.dp else 0.dp)
            if (badge != null) {
                val red = isLive || badge.equals("LIVE", ignoreCase = true)
                CardBadge(badge, if (red) TvTokens.LiveBadge else TvTokens.CardOverlay, Modifier.align(Alignment.TopStart))
            }
            if (progressLabel != null) {
                CardBadge(progressLabel, TvTokens.CardOverlay, Modifier.align(Alignment.TopEnd))
            }
            if (rating != null && rating > 0f) {
                CardBadge("★ ${"%.1f".format(rating)}", TvTokens.CardOverlay, Modifier.align(Alignment.BottomEnd), TvTokens.GoldRating)
            }
            if (watchProgress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(0x66FFFFFF))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(watchProgress.coerceIn(0f, 1f)).background(TvTokens.PrimaryRed))
                }
            }
        }
        Text(
            text = title,
            color = TvTokens.TextPrimary,
            fontSize = TvTokens.FontCardTitle,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp)
        )
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = TvTokens.TextMuted, fontSize = TvTokens.FontCaption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun CardBadge(text: String, background: Color, modifier: Modifier, color: Color = Color.White) {
    Text(
        text = text,
        color = color,
        fontSize = TvTokens.FontBadge,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .padding(6.dp)
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * [url] over its plain placeholder: [title] in [placeholderColor] stays until the image has
 * loaded, so a blank or failing url leaves just the coloured box with the title.
 */
@Composable
internal fun CardImage(url: String?, title: String, placeholderColor: Color, contentScale: ContentScale, padding: Dp) {
    var loaded by remember(url) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (!loaded) {
            Text(
                text = title,
                color = placeholderColor,
                fontSize = TvTokens.FontCaption,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.padding(10.dp)
            )
        }
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = title,
                contentScale = contentScale,
                onSuccess = { loaded = true },
                modifier = Modifier.fillMaxSize().padding(padding)
            )
        }
    }
}
