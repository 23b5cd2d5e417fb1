/*
 * Defines composable content as top-level lambda values, so callers can pass them directly as slot
 * parameters. The close icon is tinted white, and the trial badge draws in the accent red from
 * TvTokens.
 */
package com.almerix.tv.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.almerix.tv.focus.TvTokens

/**
 * Top-level composable lambdas used by the video player.
 */
internal val closeIcon: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.Filled.Close,
				contentDescription = "Close",
				tint = Color.White,
			)
}

/**
 * PrimaryRed is a fixed val, so this text stays the same red in every theme; its 11.sp is a
 * literal and does not follow TvTokens.FontBadge.
 */
internal val trialExpiredBadge: @Composable () -> Unit = {
			Text(text = "\ud83d\udd12 7-DAY TRIAL EXPIRED",
				color = TvTokens.PrimaryRed,
				fontSize = 11.sp,
				fontWeight = FontWeight.Black,
				modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
			)
}
