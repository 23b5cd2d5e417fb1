/*
 * Draws one suggestion chip per list entry: the string at the given index is both its label and
 * the value handed to the remembered click action. A per-item interaction source tracks focus, and
 * the focused state drives background, border width and colour, and text colour, each also
 * switched by whether the light theme is active.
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

// Renders one search suggestion chip; clicking it fills the search query.
class SearchItemContent(
    private val items: List<Any?>,
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry at the given index must be a String; any other type makes this cast throw.
        val query = items[index] as String
        // Kept across recompositions so focus tracking and the focus modifier share one source; a
        // fresh one each time would lose the focus state.
        val interactionSource = remember() {
            MutableInteractionSource()
        }
        val isFocused by interactionSource.collectIsFocusedAsState()
        val chipModifier = Modifier
            .tvFocusable(interactionSource, shape = RoundedCornerShape(TvTokens.RadiusPill), scale = 1.08f, focusedColor = TvTokens.PrimaryRed, onClick = remember(searchQuery, query) {
                // Recreated only when the query state holder or the chip text changes, so the same
                // click object is reused otherwise.
                GenreSelectClick(query, searchQuery)
            })
            .background(
                if (isFocused) {
                    if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0xFF262A38)
                } else {
                    if (TvTokens.isLight()) TvTokens.surface else Color(0xFF141722)
                },
                RoundedCornerShape(TvTokens.RadiusPill)
            )
                .border(
                    if (isFocused) 1.5.dp else 1.dp,
                    if (isFocused) TvTokens.PrimaryRed else TvTokens.BorderSubtle,
                    RoundedCornerShape(TvTokens.RadiusPill)
                )
                .padding(horizontal = 14.dp, vertical = 6.dp)
        // Padding comes after background and border, so it insets the text inside the drawn pill.
        Box(contentAlignment = Alignment.TopStart, modifier = chipModifier) {
            Text(
                text = query,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = if (isFocused) (if (TvTokens.isLight()) TvTokens.PrimaryRed else Color.White) else TvTokens.textPrimary
            )
        }
    }
}
