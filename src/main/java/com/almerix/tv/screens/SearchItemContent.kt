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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$dirty`: Int = `$changed`
        // Bits 0x6 track the item scope. If the caller left them unset, compare with the last
        // composition and record 4 for changed or 2 for same.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$changed` or if (`$composer`.changed(`$this$items`))
                4
            else
                2
        }
        // Bits 0x30 do the same for index: 0x20 for changed, 0x10 for same.
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // The previous output is reused only when both parameters are marked unchanged and the
        // composer allows skipping.
        if (`$dirty` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every item must be a String, or this cast throws.
            val query = items[index] as String
            // This group must be closed by endReplaceGroup below. Nothing may return between the
            // two calls.
            `$composer`.startReplaceGroup(486655000)
            sourceInformation(`$composer`, "C*451@18507L39,452@18598L25,461@19026L23,456@18711L364,454@18641L1500:TvPlayTubeAndSearchScreens.kt#b4tiw6")
            // Remembered so the focus state stays with this chip across recompositions.
            val interactionSource = remember() {
                MutableInteractionSource()
            }
            val isFocused by interactionSource.collectIsFocusedAsState()
            val chipModifier = Modifier
                .tvFocusable(interactionSource, shape = RoundedCornerShape(TvTokens.radiusPill), scale = 1.08f, glowColor = TvTokens.primaryRed, onClick = remember(searchQuery, query) {
                    SearchItemClickAction(query, searchQuery)
                })
                .background(
                    if (isFocused) {
                        if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0xFF262A38)
                    } else {
                        if (TvTokens.isLight()) TvTokens.surface else Color(0xFF141722)
                    },
                    RoundedCornerShape(TvTokens.radiusPill)
                )
                    .border(
                        if (isFocused) 1.5.dp else 1.dp,
                        if (isFocused) TvTokens.primaryRed else TvTokens.borderSubtle,
                        RoundedCornerShape(TvTokens.radiusPill)
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            Box(contentAlignment = Alignment.TopStart, modifier = chipModifier) {
                Text(
                    text = query,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (isFocused) (if (TvTokens.isLight()) TvTokens.primaryRed else Color.White) else TvTokens.textPrimary
                )
            }
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
