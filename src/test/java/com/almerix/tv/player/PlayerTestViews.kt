package com.almerix.tv.player

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView

/** Every view under the activity's window, depth first. */
internal fun ComponentActivity.allViews(): List<View> {
    val found = mutableListOf<View>()
    fun walk(v: View) {
        found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

/** The url the shown player was given, or null. */
internal fun ComponentActivity.playerUrl(): String? =
    allViews().filterIsInstance<PlayerView>().firstOrNull()?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
