/*
 * Click handler that writes its category into the shared selection state.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

internal class SeriesCategoryClick(
    private val cat: String,
    private val selectedCategory: MutableState<String>
) :
    Function0<Unit> {
    override fun invoke() {
        selectedCategory.value = cat
    }

}
