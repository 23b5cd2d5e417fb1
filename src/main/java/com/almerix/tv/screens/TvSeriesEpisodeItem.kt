/*
 * Draws one episode tile for a lazy list. The tile is a play-icon card with an episode-number
 * badge, and the title and duration sit below it. The class holds the episode list and the play
 * callback, and invoke picks the episode by index. One interaction source feeds both tvFocusable
 * and the focus state. That focus state then switches the border, the icon tint, the overlay and
 * the title colour.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Episode
import com.almerix.tv.focus.tvFocusable
import com.almerix.tv.focus.TvTokens

/**
 * Composable item for a single episode entry in a series.
 */
class TvSeriesEpisodeItem(
    private val items: List<Episode>,
    private val onEpisodePlay: (Episode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, since list indexing throws outside that range.
        val episode = items[index]
        // Remembering the source keeps the same instance across recompositions. tvFocusable and
        // collectIsFocusedAsState therefore observe one focus state.
        val interactionSource = remember { MutableInteractionSource() }
        // Each focus change recomposes this item, so every isFocused branch below updates
        // together.
        val isFocused by interactionSource.collectIsFocusedAsState()

        // The fixed 200dp width bounds both the 115dp card and the text lines below it.
        Column(modifier = Modifier.width(200.dp)) {
            // The click action is remembered with onEpisodePlay and episode as keys. A new
            // TvSeriesEpisodePlayAction is built only when one of them changes. The border grows
            // from 1dp to 3dp and turns PrimaryRed while the card is focused.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(115.dp)
                    .tvFocusable(
                        source = interactionSource,
                        shape = RoundedCornerShape(TvTokens.RadiusCard),
                        scale = 1.07f,
                        onClick = remember(onEpisodePlay, episode) { TvSeriesEpisodePlayAction(onEpisodePlay, episode) },
                    )
                    .background(Color(0xFF141722), RoundedCornerShape(TvTokens.RadiusCard))
                    .border(
                        if (isFocused) 3.dp else 1.dp,
                        if (isFocused) TvTokens.PrimaryRed else Color(0x22FFFFFF),
                        RoundedCornerShape(TvTokens.RadiusCard)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is centred by the Box's contentAlignment and turns red with focus,
                // matching the border.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "Play Episode",
                    modifier = Modifier.size(32.dp),
                    tint = if (isFocused) TvTokens.PrimaryRed else Color.White
                )
                // Episode number badge in the bottom-left corner
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // The badge shows the raw episode number, so episodeNumber 3 reads "EP 3".
                    Text(
                        text = "EP ${episode.episodeNumber}",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // This Box is the last child, so its 3dp red outline is drawn over the icon and
                // the badge while the card is focused.
                if (isFocused) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .border(
                                3.dp,
                                TvTokens.PrimaryRed,
                                RoundedCornerShape(TvTokens.RadiusCard)
                            )
                    )
                }
            }
            // The 6dp gap separates the card from the title.
            Spacer(modifier = Modifier.height(6.dp))
            // The title is limited to one line with an ellipsis so that long titles cannot push
            // the duration line down.
            Text(
                text = episode.title,
                color = if (isFocused) Color.White else TvTokens.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The duration string is shown exactly as the episode holds it, with no formatting
            // applied here.
            Text(
                text = episode.duration,
                color = TvTokens.textMuted,
                fontSize = 11.sp
            )
        }
    }
}
