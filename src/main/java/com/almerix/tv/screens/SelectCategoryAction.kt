/*
 * Zero-argument callback that stores the given category's name as the selected category, replacing
 * any earlier value.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val cat: CourseCategory,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat.name
    }
}
