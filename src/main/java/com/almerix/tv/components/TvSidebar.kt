package com.almerix.tv.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * Navigation rail with one entry per [TvNavDestination]. It widens to show the labels while
 * focus is inside it (reported through [onExpandedChange]); selecting an entry calls
 * [onDestinationSelected]. The current [destination] is tinted red.
 */
@Composable
fun TvSidebar(
    destination: TvNavDestination,
    onDestinationSelected: (TvNavDestination) -> Unit,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val width by animateDpAsState(if (isExpanded) 220.dp else 76.dp, label = "tv_sidebar_width")
    Column(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .background(TvTokens.Surface)
            .onFocusChanged { onExpandedChange(it.hasFocus) }
            .padding(horizontal = 12.dp, vertical = TvTokens.SafeMarginVertical),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically)
    ) {
        TvNavDestination.entries.forEach { entry ->
            val selected = entry == destination
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .tvFocusable(shape = RoundedCornerShape(TvTokens.RadiusCard), scale = 1.03f, onClick = { onDestinationSelected(entry) })
                    .background(if (selected) TvTokens.PrimaryRed.copy(alpha = 0.18f) else Color.Transparent)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = entry.icon,
                    contentDescription = entry.label,
                    tint = if (selected) TvTokens.PrimaryRed else TvTokens.TextMuted,
                    modifier = Modifier.size(22.dp)
                )
                if (isExpanded) {
                    Spacer(Modifier.width(14.dp))
                    Text(
                        text = entry.label,
                        color = if (selected) TvTokens.TextPrimary else TvTokens.TextSecondary,
                        fontSize = TvTokens.FontBody,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
