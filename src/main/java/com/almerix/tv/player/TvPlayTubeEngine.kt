package com.almerix.tv.player

/**
 * Playback engine: YouTube embed or direct ExoPlayer.
 */
enum class TvPlayTubeEngine {
	/**
	 * Adding a constant breaks every exhaustive when over this enum until it is handled.
	 */
	YOUTUBE_EMBED,
	DIRECT_EXOPLAYER,
}
