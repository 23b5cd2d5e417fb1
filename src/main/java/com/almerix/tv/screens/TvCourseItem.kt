package com.almerix.tv.screens

import androidx.compose.ui.graphics.Color

/**
 * Display data for one course; every field except id, title and instructor has a default.
 */
data class TvCourseItem(
    val id: String,
    val title: String,
    val instructor: String,
    val rating: Float = 4.8f,
    val durationText: String = "12 Hours",
    val progress: Float = 0f,
    val iconColor: Color = Color(0xFF61DAFB),
    val imageUrl: String = ""
)
