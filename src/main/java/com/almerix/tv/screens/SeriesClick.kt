/*
 * Click handler that passes its stored Series to the callback.
 */
package com.almerix.tv.screens

import com.example.data.Series

internal class SeriesClick(
    private val onSeriesClick: (Series) -> Unit,
    private val series: Series
) : Function0<Unit> {
    override fun invoke() {
        onSeriesClick.invoke(series)
    }

}
