/*
 * A click action that writes seasonNum into the shared selectedSeason state, replacing any
 * previous selection.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableIntState

internal class TvSeriesDetailsSeasonSelect(
    private val seasonNum: Int,
    private val selectedSeason: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        selectedSeason.intValue = seasonNum
    }
}
