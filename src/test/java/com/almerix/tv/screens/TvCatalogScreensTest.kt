/*
 * Exercises TvMainActivity's catalog screens through the UI only. It covers a movie genre filter,
 * details with My List, series seasons and episodes, the PlayTube empty-category message, and
 * search. Each test runs with GatewayStubRule as the outer rule, so its server's data feeds every
 * screen. The helpers find nodes by text or content description and poll with a 10-second
 * waitUntil, because loading is asynchronous.
 */
package com.almerix.tv.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.almerix.tv.TvMainActivity
import com.example.data.GatewayStubRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The catalog screens, each opened through the shell's sidebar or top bar against the gateway stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class TvCatalogScreensTest {
    private val stub = GatewayStubRule()
    private val compose = createAndroidComposeRule<TvMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Returns 0 instead of failing when nothing matches, so waits can check for text disappearing
     * as well as appearing.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    /**
     * Clicks the first match. Going through onAllNodes avoids the error a single-node finder
     * raises when a text appears more than once.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    // A card's title sits under its focusable box; the box holds the image, described by the title.
    private fun clickCard(title: String) = compose.onAllNodesWithContentDescription(title)[0].performClick()

    @Test
    fun moviesGenreFiltersTheGridAndACardOpensDetailsThatSaveToMyList() {
        compose.onNodeWithContentDescription("Movies").performClick()
        waitFor("Neon Harbor")
        click("Drama")
        // Neon Harbor leaving the grid shows that the Drama chip filtered it.
        compose.waitUntil(10_000) { count("Neon Harbor") == 0 }
        clickCard("Paper Lanterns")
        waitFor("More Like This")
        compose.onAllNodesWithText("My List").onLast().performClick() // the dialog's button, after the sidebar's label
        waitFor("In My List")
        click("Close")

        // Reopening the title from the sidebar's My List entry shows that the save outlasts the
        // dialog.
        compose.onNodeWithContentDescription("My List").performClick()
        waitFor("Paper Lanterns")
        clickCard("Paper Lanterns")
        waitFor("In My List")
    }

    @Test
    fun seriesCardOpensDetailsWhereASeasonChipListsItsEpisodesAndOnePlays() {
        compose.onNodeWithContentDescription("TV Series").performClick()
        waitFor("River City")
        clickCard("River City")
        waitFor("Season 2")
        click("Season 2")
        waitFor("Low Tide")
        // High Water disappearing shows the list now holds only the chosen season's episodes.
        compose.waitUntil(10_000) { count("High Water") == 0 }
        compose.onAllNodesWithContentDescription("Play Episode")[0].performClick()
        // Waits for the series and episode titles joined by a bullet, the text that appears once
        // the episode is chosen.
        waitFor("River City • Low Tide")
    }

    @Test
    fun playTubeCategoryWithoutVideosSaysSoInsteadOfSpinning() {
        compose.onNodeWithContentDescription("PlayTube").performClick()
        waitFor("Street Food Tour")
        click("Entertainment")
        waitFor("No Entertainment videos yet")
    }

    @Test
    fun searchShowsChannelMatchesAndOnePlays() {
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Kidz")
        waitFor("Kidz Planet")
        // Counts the Kidz Planet nodes before the click. A larger count afterwards is taken as the
        // sign that the channel opened.
        val shown = count("Kidz Planet")
        clickCard("Kidz Planet")
        compose.waitUntil(10_000) { count("Kidz Planet") > shown }
    }
}
