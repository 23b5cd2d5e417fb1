/*
 * Renders one category chip as lazy-list item content: it looks up the category at index and
 * compares it with the shared selectedCategory state. Selection and focus together set background,
 * border, text color and weight, with selection taking priority over focus. Clicks go through
 * tvFocusable to a SeriesCategoryClick built from the category and that same state.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

// Category chip in the series catalog; highlighted when selected or focused.
class TvSeriesCatalogCategoryItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val cat = items[index]
        // This is plain string equality, so two entries with the same name both show as selected.
        // The value is read during composition, so a change to selectedCategory recomposes the
        // chip.
        val isSel = cat == selectedCategory.value

        // The source is kept across recompositions. It is passed to tvFocusable, and focused is
        // collected from it.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        Box(
            modifier = Modifier
                .tvFocusable(
                    source = interactionSource,
                    shape = RoundedCornerShape(TvTokens.RadiusPill),
                    scale = 1.08f,
                    focusedColor = TvTokens.PrimaryRed,
                    onClick = remember(cat) { SeriesCategoryClick(cat, selectedCategory) },
                )
                .background(
                    if (isSel) {
                        // The background is chosen in order: selected, then focused, then the
                        // theme surface. For example, a chip that is both selected and focused
                        // still gets PrimaryRed and a 1.5 dp red border.
                        TvTokens.PrimaryRed
                    } else if (focused) {
                        Color(if (TvTokens.isLight) 0xFFE2E8F0 else 0xFF262A38)
                    } else if (TvTokens.isLight) {
                        TvTokens.Surface
                    } else {
                        Color(0xFF141724)
                    },
                    RoundedCornerShape(TvTokens.RadiusPill),
                )
                .border(
                    if (isSel || focused) 1.5.dp else 1.dp,
                    if (isSel || focused) TvTokens.PrimaryRed else TvTokens.BorderSubtle,
                    RoundedCornerShape(TvTokens.RadiusPill),
                )
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = cat,
                color = when {
                    isSel -> Color.White
                    // When the chip is focused but not selected, the text is red on the light
                    // theme and white on the dark one.
                    focused -> if (TvTokens.isLight) TvTokens.PrimaryRed else Color.White
                    else -> TvTokens.TextPrimary
                },
                fontSize = 12.sp,
                fontWeight = if (isSel || focused) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
