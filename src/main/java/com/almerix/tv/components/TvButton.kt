/*
 * Draws a single-line pill button with an optional icon, where the one primary flag picks the
 * fill, the colour of the text and icon, and the colour of the focus ring. Focus handling comes
 * first in the modifier chain, so it wraps the filled, padded pill. The click goes only through
 * tvFocusable.
 */
package com.almerix.tv.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * Pill button for the remote. A primary button is filled red; the others sit on the surface
 * colour. Focus draws the ring (white on primary, red otherwise) and scales it up.
 */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false
) {
    // One colour serves both the icon and the text, so they always match, white on the red fill.
    val contentColor = if (primary) Color.White else TvTokens.TextPrimary
    // The spacing with CenterHorizontally keeps the icon and text centred when a caller makes the
    // button wider than its content.
    Row(
        modifier = modifier
            .tvFocusable(
                shape = RoundedCornerShape(TvTokens.RadiusPill),
                focusedColor = if (primary) Color.White else TvTokens.PrimaryRed,
                onClick = onClick
            )
            .background(if (primary) TvTokens.PrimaryRed else TvTokens.SurfaceVariant)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon the row holds only the text, and spacedBy adds no gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
        }
        // A label that is too long is clipped rather than ellipsised, since no overflow is set.
        Text(text, color = contentColor, fontSize = TvTokens.FontBody, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
