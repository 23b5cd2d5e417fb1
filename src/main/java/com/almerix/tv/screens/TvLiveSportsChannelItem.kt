/*
 * Renders one entry of a lazy list of live sports channels as a focusable TV row with the channel
 * logo when it has one, its name on a single line, and a red LIVE badge. The list's index picks
 * the LiveChannel from items. Selecting the row runs a WatchMatchAction built from onWatchMatch,
 * that channel and sportsChannelsStrip. A remembered interaction source is shared with
 * tvFocusable, so the border colour follows the same focus that the click handling sees.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.LiveChannel
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * Works as the item content of a lazy list: the channel comes from items, while the whole
 * sportsChannelsStrip is passed along with it into the action.
 */
internal class TvLiveSportsChannelItem(
    private val items: List<LiveChannel>,
    private val onWatchMatch: (LiveChannel, List<LiveChannel>) -> Unit,
    private val sportsChannelsStrip: List<LiveChannel>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException from
        // List.get.
        val ch = items[index]
        // Remembered so the same source keeps its focus state across recompositions. isFocused only
        // switches the border between red and faint white.
        val src = remember { MutableInteractionSource() }
        val isFocused by src.collectIsFocusedAsState()
        // Keyed on all three inputs, so a new action is built only when the callback, the channel
        // or the strip changes.
        val action = remember(
            onWatchMatch,
            ch,
            sportsChannelsStrip
        ) { WatchMatchAction(onWatchMatch, ch, sportsChannelsStrip) }
        // Modifier order matters: background and border come after tvFocusable and before padding,
        // so the 12 by 8 dp padding sits inside the 10 dp rounded fill and outline.
        Row(
            modifier = Modifier
                .tvFocusable(
                    source = src,
                    shape = RoundedCornerShape(10.dp),
                    scale = 1.07f,
                    focusedColor = TvTokens.PrimaryRed,
                    onClick = action
                )
                .background(Color(0xFF141724), RoundedCornerShape(10.dp))
                .border(
                    1.5.dp,
                    if (isFocused) TvTokens.PrimaryRed else Color(0x22FFFFFF),
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank or whitespace-only URL skips the image, so the name starts the row instead
            // of leaving a 26 dp gap.
            if (ch.logoUrl.isNotBlank()) {
                AsyncImage(
                    model = ch.logoUrl,
                    contentDescription = ch.name,
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            Text(
                text = ch.name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Box(
                modifier = Modifier
                    .background(TvTokens.PrimaryRed, RoundedCornerShape(3.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    "LIVE",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
