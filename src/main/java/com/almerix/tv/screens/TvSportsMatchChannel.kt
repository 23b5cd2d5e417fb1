/*
 * One channel carrying a match, with its stream URL; resolution defaults to "1080p".
 */
package com.almerix.tv.screens

data class TvSportsMatchChannel(
    val channelId: String,
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val resolution: String = "1080p"
)
