/*
 * Names the player's lifecycle states, from idle through ended or error.
 */
package com.almerix.tv.player

enum class TvPlayerPlaybackState {
    IDLE,
    LOADING,
    READY,
    PLAYING,
    PAUSED,
    BUFFERING,
    ENDED,
    ERROR
}
