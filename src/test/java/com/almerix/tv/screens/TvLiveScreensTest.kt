/*
 * Covers live TV, the sports hub, learning courses, settings and shorts in TvMainActivity. Each
 * test navigates from the shell with GatewayStubRule's server as the outer rule. Most checks wait
 * for text to appear or vanish. Some also read StreamingViewModel state through ViewModelProvider,
 * the settings test reads device-protected shared preferences, and the shorts test inspects the
 * PlayerView in the activity's views to confirm that an episode change swaps players and releases
 * the old one.
 */
package com.almerix.tv.screens

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.almerix.tv.TvMainActivity
import com.almerix.tv.player.allViews
import com.example.data.GatewayStubRule
import com.example.data.StreamingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live TV, sports, learn, settings and shorts, each reached through the shell against the gateway stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class TvLiveScreensTest {
    private val stub = GatewayStubRule()
    private val compose = createAndroidComposeRule<TvMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    // A card's title sits under its focusable box; the box holds the image, described by the title.
    private fun clickCard(title: String) = compose.onAllNodesWithContentDescription(title)[0].performClick()
    /**
     * Returns the activity-scoped StreamingViewModel, which is the same instance the screens use.
     */
    private fun viewModel() = ViewModelProvider(compose.activity)[StreamingViewModel::class.java]

    @Test
    fun liveTvCategoryFiltersChannelsFocusPreviewsAndClickPlays() {
        compose.onNodeWithContentDescription("Live TV").performClick()
        waitFor("News 24")
        click("Sports")
        compose.waitUntil(10_000) { count("News 24") == 0 }
        // Sends a focus request, not a click, to the last focusable node containing Sports One.
        // This leaves the channel focused without opening it.
        compose.onAllNodes(hasAnyDescendant(hasContentDescription("Sports One")) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
            .onLast().performSemanticsAction(SemanticsActions.RequestFocus)
        // These texts belong to the focused channel's preview.
        waitFor("Live cricket and football.")
        waitFor("Cup Final Live")
        // Same check as in search: more Sports One nodes after the click is taken as the sign that
        // the channel opened.
        val shown = count("Sports One")
        clickCard("Sports One")
        compose.waitUntil(10_000) { count("Sports One") > shown }
    }

    @Test
    fun liveSportsChipFiltersMatchesAndAMatchPlaysItsStream() {
        compose.onNodeWithContentDescription("Live Match").performClick()
        waitFor("Dhaka Tigers")
        click("Football")
        compose.waitUntil(10_000) { count("Dhaka Tigers") == 0 }
        waitFor("Abahani")
        // The All chip brings back the full match list, including the cricket fixture hidden by
        // Football.
        click("All")
        waitFor("Dhaka Tigers")
        click("Dhaka Tigers")
        waitFor("Dhaka Tigers vs Chattogram Kings")
        // Exactly one server option must be published for the chosen match.
        assertEquals(1, viewModel().sportsServerOptions.value.size)
    }

    @Test
    fun learnCourseOpensItsLecturesAndALecturePlays() {
        compose.onNodeWithContentDescription("Learn").performClick()
        waitFor("Kotlin for Beginners")
        clickCard("Kotlin for Beginners")
        waitFor("2. Loops • 15:05")
        click("2. Loops • 15:05")
        waitFor("Loops (Kotlin for Beginners)")
        // The lecture title showing while the lecture row disappears marks the switch from the
        // course view to playback.
        compose.waitUntil(10_000) { count("2. Loops • 15:05") == 0 }
    }

    @Test
    fun settingsStoreThemeAndBootStartThenCheckUpdatesAndLogOut() {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Midnight Navy")
        click("Light")
        // The theme choice is checked in view-model state, not only on screen.
        compose.waitUntil(10_000) { viewModel().tvTheme.value == "Light" }
        click("Start SwapnoFlix when the TV turns on: On")
        waitFor("Start SwapnoFlix when the TV turns on: Off")
        // Reads the autostart flag from device-protected storage. Because the default is true, the
        // assertion also fails if the key was never written.
        val bootPrefs = ApplicationProvider.getApplicationContext<Context>().createDeviceProtectedStorageContext()
            .getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
        assertFalse(bootPrefs.getBoolean("tv_autostart_on_boot", true))
        click("Check for updates")
        waitFor("SwapnoFlix is up to date (v2.5.1 Build 251)")
        // Log out lies below the visible area, so the scrollable container holding Midnight Navy
        // is scrolled to it first.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Midnight Navy"))).performScrollToNode(hasText("Log out"))
        click("Log out")
        compose.waitUntil(10_000) { count("Midnight Navy") == 0 }
        assertFalse(viewModel().isLoggedIn.value)
    }

    @Test
    @Config(qualifiers = "w1280dp-h3000dp-land")
    fun shortsUpFromTheFirstEpisodeGoesToTheLastEpisodeOfThePreviousSeries() {
        // There is no navigation first: Rooftop Vows is expected on the screen the activity opens
        // with.
        waitFor("Rooftop Vows")
        clickCard("Rooftop Vows")
        waitFor("The Proposal")
        // Advances the Compose clock by 500 ms before the test looks up the player view.
        compose.mainClock.advanceTimeBy(500)
        // single() fails the test unless exactly one PlayerView is in the activity's views.
        val playerView = compose.activity.allViews().filterIsInstance<PlayerView>().single()
        val firstPlayer = playerView.player
        // Both key down and key up are dispatched through the activity, as a remote press would
        // deliver them.
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        waitFor("Overtime")
        // the view shows the new episode's own player, that player was started, and the first one released
        compose.waitForIdle()
        assertNotSame(firstPlayer, playerView.player)
        assertTrue(playerView.player!!.playWhenReady)
        // The cast is needed because isReleased is declared on ExoPlayer, not on the Player that
        // PlayerView holds.
        assertTrue((firstPlayer as ExoPlayer).isReleased)
    }
}
