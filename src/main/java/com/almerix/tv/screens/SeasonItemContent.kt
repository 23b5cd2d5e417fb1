/*
 * Draws one season chip in a lazy list. It reads the season number from items by index and
 * compares it with the shared selectedSeason state. The chip's fill, border and text weight change
 * when it is selected or focused. Focus is tracked through an interaction source passed to
 * tvFocusable, and the click handler is built from the season and selectedSeason.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.tvFocusable
import com.almerix.tv.focus.TvTokens

/**
 * Season chip: highlighted when selected or focused, clicking selects the season.
 */
internal class SeasonItemContent(
    private val items: List<Int>,
    private val selectedSeason: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside items, so only indexes within the list's range may be passed.
        val season = items[index]
        // Reading intValue during composition subscribes this chip to selectedSeason, so a change
        // recomposes it.
        val isSelected = season == selectedSeason.intValue
        // Remembered so the same source survives recomposition and the focus state carries over.
        val source = remember { MutableInteractionSource() }
        val isFocused by source.collectIsFocusedAsState()
        // The onClick handler is remembered per season, so it is rebuilt only when this slot shows
        // a different season.
        Box(
            modifier = Modifier
                .tvFocusable(
                    source = source,
                    shape = RoundedCornerShape(TvTokens.RadiusPill),
                    focusedColor = TvTokens.PrimaryRed,
                    scale = 1.08f,
                    onClick = remember(season) { TvSeriesDetailsSeasonSelect(season, selectedSeason) },
                )
                .background(
                    color = when {
                        // Selection wins over focus, so a focused selected chip still fills with
                        // PrimaryRed. Focus then shows only through the border and the bold text.
                        isSelected -> TvTokens.PrimaryRed
                        isFocused -> Color(0xFF262A38)
                        else -> Color(0xFF141722)
                    },
                    shape = RoundedCornerShape(TvTokens.RadiusPill)
                )
                .border(
                    width = if (isSelected || isFocused) 1.5.dp else 1.dp,
                    color = if (isSelected || isFocused) TvTokens.PrimaryRed else Color(0x22FFFFFF),
                    shape = RoundedCornerShape(TvTokens.RadiusPill)
                )
                .padding(horizontal = 18.dp, vertical = 8.dp)
        ) {
            Text(
                text = "Season $season",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
