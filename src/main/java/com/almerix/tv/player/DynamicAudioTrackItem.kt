package com.almerix.tv.player

import androidx.media3.common.TrackGroup

/**
 * Audio track entry offered for selection in the player.
 */
data class DynamicAudioTrackItem(
	val id: String,
	val mediaTrackGroup: TrackGroup,
	val trackIndex: Int,
	val languageCode: String,
	val displayName: String,
	val isSelected: Boolean,
)
