/*
 * Defines the TV navigation destinations, each pairing a display label with a filled Material
 * icon.
 */
package com.almerix.tv.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.SportsCricket
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The entries keep their declaration order in values() and ordinal, so reordering them changes any
 * order or index taken from those.
 */
enum class TvNavDestination(
    val label: String,
    val icon: ImageVector
) {
    HOME("Home", Icons.Filled.Home),
    LIVE_TV("Live TV", Icons.Filled.LiveTv),
    /**
     * Labels can differ from the constant names, so text shown to users should come from label,
     * not name.
     */
    LIVE_SPORTS("Live Match", Icons.Filled.SportsCricket),
    MOVIES("Movies", Icons.Filled.Movie),
    TV_SERIES("TV Series", Icons.Filled.Tv),
    PLAYTUBE("PlayTube", Icons.Filled.SmartDisplay),
    LEARN("Learn", Icons.Filled.School),
    AI_ASSISTANT("Swapno AI", Icons.Filled.AutoAwesome),
    MY_LIST("My List", Icons.Filled.Bookmark),
    SETTINGS("Settings", Icons.Filled.Settings)
}
