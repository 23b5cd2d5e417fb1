/*
 * Draws one category chip of a lazy list, looked up by index in categories. Focus is read from a
 * remembered interaction source passed to tvFocusable. Selection is found by comparing the chip's
 * name with the shared selected-category state, which the click action writes. Together the two
 * flags choose the chip's fill, border and text weight.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

class TvLiveTvScreenItemContent(
    private val categories: List<String>,
    private val selectedCategoryState: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be below categories.size, or this throws IndexOutOfBoundsException.
        val item = categories[index]
        // Reading the state value here makes the chip recompose whenever the selection changes.
        val selected = item == selectedCategoryState.value
        val interactionSource =
            remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()

        val boxModifier = Modifier
            .tvFocusable(
                source = interactionSource,
                shape = RoundedCornerShape(TvTokens.RadiusPill),
                scale = 1.08f,
                focusedColor = TvTokens.PrimaryRed,
                onClick = remember(item) { TvLiveTvScreenCategoryAction(item, selectedCategoryState) }
            )
            .background(
                when {
                    // Selected takes precedence over focused, so a chip that is both keeps the red
                    // fill.
                    selected -> TvTokens.PrimaryRed
                    isFocused -> if (TvTokens.isLight) Color(0xFFE2E8F0) else Color(0xFF262A38)
                    else -> if (TvTokens.isLight) Color(0xFFFFFFFF) else Color(0xFF141722)
                },
                RoundedCornerShape(TvTokens.RadiusPill)
            )
            .border(
                width = if (selected || isFocused) 1.5.dp else 1.dp,
                color = if (selected || isFocused) TvTokens.PrimaryRed else TvTokens.BorderSubtle,
                shape = RoundedCornerShape(TvTokens.RadiusPill)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)

        Box(
            modifier = boxModifier
        ) {
            Text(
                text = item,
                color = if (selected) Color.White else TvTokens.textPrimary,
                fontSize = 13.sp,
                fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
