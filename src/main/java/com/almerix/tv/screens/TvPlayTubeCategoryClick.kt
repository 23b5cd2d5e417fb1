/*
 * A click handler that makes its captured category the selected one by writing it to the shared
 * state.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

internal class TvPlayTubeCategoryClick(private val cat: String, private val selectedCategory: MutableState<String>) : () -> Unit {
    override fun invoke(): Unit{
  selectedCategory.value = cat 
}
}
