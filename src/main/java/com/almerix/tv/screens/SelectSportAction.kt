/*
 * Click callback that stores its captured category label into the shared selected-sport state.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

internal class SelectSportAction(private val cat: String, private val selectedSport: MutableState<String>) :
    () -> Unit {
    override operator fun invoke() {
        selectedSport.value = cat
    }
}
