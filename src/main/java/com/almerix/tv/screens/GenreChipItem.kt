/*
 * Draws one genre chip in a lazy list from an index. It looks up the genre string, marks it
 * selected when it equals the shared selectedGenre state, and tracks focus through the chip's own
 * interaction source. The selected and focused flags together pick the fill, border, text color
 * and font weight. The click handler is built from the genre and the same shared state.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

class GenreChipItem(
    private val items: List<String>,
    private val selectedGenre: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items.get(index) throws IndexOutOfBoundsException for an index outside items, so the
        // caller must pass an index from this same list.
        val item = items.get(index)
        // Reading selectedGenre.value during composition subscribes the chip, so a change to the
        // shared state recomposes it; duplicate genre strings would all show as selected.
        val isSelected = item == selectedGenre.value
        // The same remembered source goes to tvFocusable and to collectIsFocusedAsState, so the
        // colors follow the focus state recorded on that source.
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused = interactionSource.collectIsFocusedAsState().value
        val baseModifier = Modifier
        val chipShape = RoundedCornerShape(TvTokens.RadiusPill)
        val focusColor = TvTokens.PrimaryRed
        // Keyed only on item, so the handler is rebuilt when this slot shows another genre; a new
        // selectedGenre object would not replace the captured one.
        val onClick = remember(item) { GenreSelectClick(item, selectedGenre) }
        // Selection wins over focus for the chip's fill, outline and text.
        val chipModifier = baseModifier
            .tvFocusable(
                source = interactionSource,
                shape = chipShape,
                scale = 1.08f,
                focusedColor = focusColor,
                onClick = onClick
            )
            .background(
                color = if (isSelected) TvTokens.PrimaryRed
                else if (isFocused) Color(if (TvTokens.isLight) 0xFFE2E8F0 else 0xFF262A38)
                else if (TvTokens.isLight) TvTokens.Surface
                else Color(0xFF141722),
                shape = RoundedCornerShape(TvTokens.RadiusPill)
            )
            .border(
                width = if (!isSelected && !isFocused) 1.dp else 1.5.dp,
                color = if (!isSelected && !isFocused) TvTokens.BorderSubtle else TvTokens.PrimaryRed,
                shape = RoundedCornerShape(TvTokens.RadiusPill)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
        // The border is 1dp in BorderSubtle when the chip is neither selected nor focused, and
        // 1.5dp in PrimaryRed otherwise.
        Box(modifier = chipModifier) {
            // A focused but unselected chip gets red text in the light theme and white text in the
            // dark theme.
            Text(
                text = item,
                color = if (isSelected) Color.White
                else if (!isFocused) TvTokens.TextPrimary
                else if (TvTokens.isLight) TvTokens.PrimaryRed
                else Color.White,
                fontSize = 13.sp,
                fontWeight = if (!isSelected && !isFocused) FontWeight.Medium else FontWeight.Bold
            )
        }
    }
}
