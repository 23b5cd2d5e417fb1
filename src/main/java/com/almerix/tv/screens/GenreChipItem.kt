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
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Content of one lazy-list row: draws the genre at the given index as a focusable chip that stores
 * it in selectedGenre when clicked.
 */
class GenreChipItem(
    private val items: List<String>,
    private val selectedGenre: MutableState<String>
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 2 and 4 report whether scope changed; when the caller set neither, the composer
        // compares instead.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same for index, using bits 16 and 32.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when dirty masked by 147 equals 146: force bit 1 clear and bits 2, 16 and 128
        // set (2+16+128).
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if index falls outside items.
        val item = items.get(index)
        composer.startReplaceGroup(-828594818)
        sourceInformation(composer, "C*96@3946L39,97@4037L25,106@4465L25,101@4150L366,99@4080L1749:TvMoviesSeriesScreens.kt#b4tiw6")
        val isSelected = item == selectedGenre.value
        sourceInformationMarkerStart(composer, -1966390879, "CC(remember):TvMoviesSeriesScreens.kt#9igjgp")
        // Remembered once per slot, so focus state survives recomposition; tvFocusable and
        // isFocused share this source.
        var rememberedSource = composer.rememberedValue()
        if (rememberedSource === Composer.Empty) {
            rememberedSource = MutableInteractionSource()
            composer.updateRememberedValue(rememberedSource)
        }
        val interactionSource = rememberedSource as MutableInteractionSource
        sourceInformationMarkerEnd(composer)
        val isFocused = interactionSource.collectIsFocusedAsState().value
        val baseModifier = Modifier
        val chipShape = RoundedCornerShape(TvTokens.RadiusPill)
        val focusColor = TvTokens.PrimaryRed
        sourceInformationMarkerStart(composer, -1966374285, "CC(remember):TvMoviesSeriesScreens.kt#9igjgp")
        val invalid = composer.changed(item)
        var rememberedClick = composer.rememberedValue()
        if (invalid || rememberedClick === Composer.Empty) {
            // Every chip reads selectedGenre, so all of them recompute isSelected; clicking the
            // selected chip rewrites the same value.
            rememberedClick = { selectedGenre.value = item }
            composer.updateRememberedValue(rememberedClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = rememberedClick as () -> Unit
        sourceInformationMarkerEnd(composer)
        // Selection wins over focus for the chip's fill, outline and text.
        val chipModifier = baseModifier
            .tvFocusable(
                interactionSource = interactionSource,
                shape = chipShape,
                focusScale = 1.08f,
                focusColor = focusColor,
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
        // The outline is 1 dp and subtle when idle, 1.5 dp and red once selected or focused.
        Box(modifier = chipModifier) {
            // White text on the red selected fill; a focused chip gets red text in light theme,
            // white in dark.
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
        // The skip path returns before the group opens, so this end always pairs with the start
        // above.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }


}
