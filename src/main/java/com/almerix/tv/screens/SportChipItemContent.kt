/*
 * Draws one sport filter chip for each list index, marks the chip whose label equals the shared
 * selection, and sets clicks to update that selection.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SportChipItemContent(
    private val items: List<String>,
    private val selectedSport: MutableState<String>
) {

    @Composable
    public fun LazyItemScope.Item(index: Int) {
        val cat = items[index]
        val isSel = selectedSport.value == cat
        // Keyed on cat, so the callback is built again only when the label at this index changes.
        val select = remember(cat) { SelectSportAction(cat, selectedSport) }
        TvSportsFilterChip(label = cat, isSelected = isSel, onClick = select)
    }
}
