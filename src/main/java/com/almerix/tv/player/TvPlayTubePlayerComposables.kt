package com.almerix.tv.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Top-level composable lambda used by the player.
 */
internal val backArrowIcon: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.AutoMirrored.Filled.ArrowBack,
				contentDescription = "Close",
				tint = Color.White,
			)
}
