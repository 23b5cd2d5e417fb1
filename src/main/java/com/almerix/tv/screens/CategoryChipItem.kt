/*
 * Renders one category chip as a lazy-list item, taking the string at the given index and styling
 * it by whether it equals the shared selected value and whether the chip has focus. The same
 * MutableState is read for selection and handed to the TvPlayTubeCategoryClick handler. Focus
 * comes from an interaction source passed to tvFocusable and read back as state, so fill, border,
 * text colour and weight follow both states on each recomposition.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * One instance can serve every index, since the category list and selection state are fixed at
 * construction and only the index varies per call.
 */
class CategoryChipItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>
) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list's item
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // items is indexed directly, so index must lie in 0 until items.size or this throws.
        val cat = items[index]
        // Selection is plain string equality, so two equal entries in items would both render as
        // selected.
        val isSelected = cat == selectedCategory.value
        // Remembered so the same source, and its focus history, survives recomposition of this
        // item.
        val interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
        // Focused state is derived from interactions on this source, which is the one tvFocusable
        // receives below.
        val isFocused by interactionSource.collectIsFocusedAsState()
        val chipShape = RoundedCornerShape(TvTokens.RadiusPill)
        // Keyed on cat, so the handler is rebuilt only when the chip's category string changes.
        val onClick = androidx.compose.runtime.remember(cat) { TvPlayTubeCategoryClick(cat, selectedCategory) }

        // Selection takes priority over focus for the fill. Either state widens the border from
        // 1dp to 1.5dp and turns it PrimaryRed.
        Box(
            modifier = Modifier
                .tvFocusable(
                    source = interactionSource,
                    shape = chipShape,
                    scale = 1.08f,
                    focusedColor = TvTokens.PrimaryRed,
                    onClick = onClick
                )
                .background(
                    if (isSelected) TvTokens.PrimaryRed else 
                    if (isFocused) Color(if (TvTokens.isLight) 0xFFE2E8F0 else 0xFF262A38)
                    else if (TvTokens.isLight) TvTokens.surface else Color(0xFF141722), 
                    chipShape
                )
                .border(
                    if (isSelected || isFocused) 1.5.dp else 1.dp, 
                    if (isSelected || isFocused) TvTokens.PrimaryRed else TvTokens.BorderSubtle, 
                    chipShape
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Focused, unselected text is PrimaryRed in the light theme and white in the dark
            // theme.
            Text(
                text = cat,
                color = if (isSelected) androidx.compose.ui.graphics.Color.White else (if (isFocused) (if (TvTokens.isLight) TvTokens.PrimaryRed else androidx.compose.ui.graphics.Color.White) else TvTokens.textPrimary),
                fontSize = 13.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
