/*
 * Lays out a fixed-width live channel tile. Only the logo box takes focus and clicks, and the name
 * and programme texts sit below it outside the focus target. Selection is shown only through the
 * unfocused border, which is red and 2 dp when selected and transparent and 0 dp otherwise.
 */
package com.almerix.tv.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable
import com.example.data.LiveChannel

/**
 * Live channel tile: the logo fitted on the channel's colour (its name shows when there is no
 * logo or it fails to load), then the name and the current programme. The selected channel keeps
 * a red ring while unfocused.
 */
@Composable
fun TvChannelCard(
    channel: LiveChannel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false
) {
    // A fixed width of 180 dp with a box height of 101 dp gives about 16:9, since 180 x 9 / 16 =
    // 101.25.
    Column(modifier = modifier.width(180.dp)) {
        // tvFocusable comes before background, so the ring and focus treatment wrap the coloured
        // box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(101.dp)
                .tvFocusable(
                    unfocusedColor = if (isSelected) TvTokens.PrimaryRed else Color.Transparent,
                    unfocusedBorderWidth = if (isSelected) 2.dp else 0.dp,
                    onClick = onClick
                )
                .background(channel.dominantColor.copy(alpha = 0.85f))
        ) {
            // Fit with 18 dp of padding keeps a logo whole inside the tile, and the channel name
            // in white is the placeholder until the logo loads.
            CardImage(channel.logoUrl, channel.name, Color.White, ContentScale.Fit, 18.dp)
        }
        // The same name shown in the placeholder repeats below the box as the caption and is cut
        // with an ellipsis.
        Text(
            text = channel.name,
            color = TvTokens.TextPrimary,
            fontSize = TvTokens.FontCardTitle,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp)
        )
        // The current programme is always laid out, so an empty one still takes a line's place in
        // the column.
        Text(
            text = channel.currentProgram,
            color = TvTokens.TextMuted,
            fontSize = TvTokens.FontCaption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
