/*
 * Click handler that writes its genre into the shared selection state when invoked.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

class GenreSelectClick(
    private val genre: String,
    private val selectedGenre: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selectedGenre.value = genre
    }
}
