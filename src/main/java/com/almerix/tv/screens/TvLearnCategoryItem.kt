/*
 * Draws one category chip in a lazy list. The index picks a category from items, and the chip
 * counts as selected when that category's name equals the shared selectedCategory value. Focus is
 * read from an interaction source that is also handed to tvFocusable, so both see the same focus
 * state. A click runs a SelectCategoryAction that is kept across recompositions. Colours are
 * chosen in a fixed order: selected first, then focused, then idle, with a light or dark variant
 * for each.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * The caller owns selectedCategory and every chip reads it, so changing its value recomposes all
 * chips.
 */
internal class TvLearnCategoryItem(
    private val items: List<CourseCategory>,
    private val selectedCategory: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items, so the lazy list must be built from this same
        // list.
        val category = items[index]
        // Selection is matched by name, so two categories with the same name would both show as
        // selected.
        val isSelected = category.name == selectedCategory.value
        // Remembered per item so focus state survives recomposition.
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused = interactionSource.collectIsFocusedAsState()
        val shape = RoundedCornerShape(TvTokens.RadiusCard)

        // Selecting a chip makes its category the active filter
        val onSelect = remember(category) { SelectCategoryAction(category, selectedCategory) }

        Row(
            modifier = Modifier
                .tvFocusable(
                    source = interactionSource,
                    shape = shape,
                    scale = 1.06f,
                    onClick = onSelect,
                )
                .background(
                    if (isSelected) if (TvTokens.isLight()) Color(0xFFFEE2E2) else Color(0x33E50914)
                    else if (isFocused.value) Color(if (TvTokens.isLight()) 0xFFE2E8F0 else 0xFF262A38)
                    else if (TvTokens.isLight()) TvTokens.surface else Color(0xFF141722),
                    RoundedCornerShape(TvTokens.RadiusCard),
                )
                .border(
                    if (isSelected || isFocused.value) 1.5.dp else 1.dp,
                    if (isSelected || isFocused.value) TvTokens.PrimaryRed else TvTokens.BorderSubtle,
                    RoundedCornerShape(TvTokens.RadiusCard),
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                category.icon,
                contentDescription = null,
                tint = if (isSelected || isFocused.value) TvTokens.PrimaryRed else Color(0xFFC084FC),
                modifier = Modifier.size(18.dp),
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    category.name,
                    color = if (isSelected || isFocused.value) if (TvTokens.isLight()) TvTokens.PrimaryRed else Color.White else TvTokens.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(category.countText, color = TvTokens.textMuted, fontSize = 10.sp)
            }
        }
    }
}
