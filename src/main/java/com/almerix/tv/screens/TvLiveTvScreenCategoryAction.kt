/*
 * Click action that stores one fixed category name as the selected category when invoked.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

internal class TvLiveTvScreenCategoryAction(
    private val cat: String,
    private val selectedCategoryState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        selectedCategoryState.value = cat
    }
}
