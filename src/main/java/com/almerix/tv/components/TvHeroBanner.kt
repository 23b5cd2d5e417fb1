/*
 * Draws a fixed-height, rounded hero card in layers: an optional cropped backdrop, a dark
 * gradient, a text-and-button column over the left 60 %, and, for more than one carousel item,
 * tabs at the bottom right. The composable keeps no state of its own. Watchlist membership and the
 * active carousel index come in as parameters, and every click is only passed back through its
 * callback, so the caller must change those values for the view to change. The meta line is built
 * from parts, and blank ones are dropped.
 */
package com.almerix.tv.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * Featured title over its backdrop: badge, title, a meta line (rating, year, duration, genre,
 * age rating), synopsis, Watch and My List buttons. With more than one carousel item, a row of
 * tabs at the bottom right marks [activeCarouselIndex]; selecting a tab calls
 * [onCarouselTabSelect] with its index.
 */
@Composable
fun TvHeroBanner(
    title: String,
    imgUrl: String,
    rating: Float,
    year: Int,
    duration: String,
    genre: String,
    ageRating: String,
    badge: String,
    synopsis: String,
    onWatchClick: () -> Unit,
    onWatchlistToggle: () -> Unit,
    inWatchlist: Boolean,
    activeCarouselIndex: Int,
    totalCarouselItems: Int,
    onCarouselTabSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The rating part is never blank, so the line always has at least the star. For rating 7.0,
    // year 0, duration "2h", genre "" and age "PG" the line is "★ 7.0  •  2h  •  PG", since a year
    // of 0 or below and the blank genre are left out.
    val meta = listOf("★ ${"%.1f".format(rating)}", if (year > 0) year.toString() else "", duration, genre, ageRating)
        .filter { it.isNotBlank() }
        .joinToString("  •  ")
    // clip comes before background, so the backdrop, the gradient and the children are all cut to
    // the rounded corners.
    Box(
        modifier = modifier
            .height(340.dp)
            .clip(RoundedCornerShape(TvTokens.RadiusHero))
            .background(TvTokens.SurfaceVariant)
    ) {
        // A blank URL makes no image request, and the SurfaceVariant background shows through the
        // gradient.
        if (imgUrl.isNotBlank()) {
            AsyncImage(model = imgUrl, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Darkens the left side so the white text reads on any backdrop and in any theme.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xE6000000), Color(0x66000000), Color.Transparent))))
        // Limiting the column to 60 % of the width keeps the text over the darker part of the
        // gradient.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(0.6f).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A blank badge is left out entirely, so spacedBy leaves no empty gap above the title.
            if (badge.isNotBlank()) {
                Text(
                    text = badge,
                    color = Color.White,
                    fontSize = TvTokens.FontBadge,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .background(TvTokens.PrimaryRed, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
            // The title may take two lines and the synopsis three, both ending in an ellipsis. The
            // meta line is one line and is clipped.
            Text(title, color = Color.White, fontSize = TvTokens.FontHeroTitle, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(meta, color = Color(0xFFE5E7EB), fontSize = TvTokens.FontBody, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(synopsis, color = Color(0xFFD1D5DB), fontSize = TvTokens.FontBody, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The buttons sit 6 dp lower than the 10 dp column spacing alone would place them.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 6.dp)) {
                // Watch Now is the primary, red-filled button.
                TvButton(text = "Watch Now", onClick = onWatchClick, icon = Icons.Filled.PlayArrow, primary = true)
                // The label and icon follow inWatchlist, but the same toggle callback fires either
                // way. The caller decides what the click does and passes back the new value.
                TvButton(
                    text = if (inWatchlist) "In My List" else "My List",
                    onClick = onWatchlistToggle,
                    icon = if (inWatchlist) Icons.Filled.Check else Icons.Filled.Add
                )
            }
        }
        // Zero or one item shows no tabs. An activeCarouselIndex outside 0 until
        // totalCarouselItems marks no tab as active.
        if (totalCarouselItems > 1) {
            Row(
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One tab per item, in index order.
                repeat(totalCarouselItems) { index ->
                    val active = index == activeCarouselIndex
                    // Each tab animates its own width between 12 and 28 dp, so changing the active
                    // index shrinks the old tab while the new one grows.
                    val tabWidth by animateDpAsState(if (active) 28.dp else 12.dp, label = "hero_tab_width")
                    // The tabs are only 6 dp tall, so focus scales them by 1.3 with a white 2 dp
                    // border. Clicking sends that tab's index.
                    Box(
                        Modifier
                            .width(tabWidth)
                            .height(6.dp)
                            .tvFocusable(
                                shape = RoundedCornerShape(TvTokens.RadiusPill),
                                scale = 1.3f,
                                focusedColor = Color.White,
                                focusedBorderWidth = 2.dp,
                                onClick = { onCarouselTabSelect(index) }
                            )
                            .background(if (active) TvTokens.PrimaryRed else Color(0x66FFFFFF))
                    )
                }
            }
        }
    }
}
