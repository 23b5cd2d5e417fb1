/*
 * Holds one course category's display name, count label and icon.
 */
package com.almerix.tv.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class CourseCategory(val name: String, val countText: String, val icon: ImageVector)
