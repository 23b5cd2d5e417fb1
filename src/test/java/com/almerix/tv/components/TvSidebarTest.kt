/*
 * Launches TvMainActivity against the gateway stub and walks the sidebar. For each destination it
 * checks that a screen-specific text is absent, clicks the entry by its content description, and
 * waits up to 5 s for the text. A linked map fixes the order and ends at HOME. An equality check
 * against TvNavDestination.entries fails the test when a destination has no text.
 */
package com.almerix.tv.components

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.almerix.tv.TvMainActivity
import com.example.data.GatewayStubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each sidebar entry, clicked in the running shell (data from the gateway stand-in), shows its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvSidebarTest {
    /**
     * Order 0 puts the stub outside the compose rule, so the server is up before the activity
     * loads data and stays up until compose is done.
     */
    @get:Rule(order = 0) val stub = GatewayStubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun sidebarReachesEachDestinationThroughTheShell() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
            .edit().putInt("tv_link_port", 0).commit()
        val controller = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        // A text only that screen draws (absent before the click); HOME last, so coming back is covered too.
        val screenText = linkedMapOf(
            TvNavDestination.LIVE_TV to "Focus a channel to preview it",
            TvNavDestination.LIVE_SPORTS to "Live, upcoming and recent matches",
            TvNavDestination.MOVIES to " titles",
            TvNavDestination.TV_SERIES to " series",
            TvNavDestination.PLAYTUBE to "Long-form creator videos",
            TvNavDestination.LEARN to "Courses and lectures from the shared catalog",
            TvNavDestination.AI_ASSISTANT to "Quick TV Prompts",
            TvNavDestination.MY_LIST to "saved titles",
            TvNavDestination.SETTINGS to "Auto-play first channel on start",
            TvNavDestination.HOME to "Watch Now"
        )
        assertEquals(TvNavDestination.entries.toSet(), screenText.keys)
        try {
            screenText.forEach { (destination, text) ->
                fun shown() = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
                // The absence check depends on the map order: each text must not be drawn by the
                // screen shown just before its click.
                assertFalse("$destination before the click", shown())
                // Several nodes may share the label; the first one is clicked.
                compose.onAllNodesWithContentDescription(destination.label).onFirst().performClick()
                compose.waitUntil("$destination shows \"$text\"", 5_000) { shown() }
            }
        } finally {
            // The activity is torn down even when an assertion fails partway through the loop.
            controller.pause().stop().destroy()
        }
    }
}
