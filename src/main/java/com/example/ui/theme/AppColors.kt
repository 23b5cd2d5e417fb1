package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Complete set of semantic colors used by the app theme.
 */
data class AppColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val cardBg: Color,
    val cardBgSecondary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val primary: Color,
    val border: Color,
)
