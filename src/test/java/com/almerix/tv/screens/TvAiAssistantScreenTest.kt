/*
 * End-to-end test of the AI assistant screen in TvMainActivity at a 1280x720 landscape
 * configuration. It waits for the movie catalog, opens the assistant, sends a genre prompt and
 * waits for a reply from the assistant. It then checks that every returned movie card belongs to
 * that genre in the catalog. Finally it clicks one card and polls until the player url the
 * activity exposes ends with that title's drive stream path.
 */
package com.almerix.tv.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.almerix.tv.TvMainActivity
import com.almerix.tv.player.playerUrl
import com.example.data.GatewayStubRule
import com.example.data.StreamingViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class TvAiAssistantScreenTest {
    private val stub = GatewayStubRule()
    private val compose = createAndroidComposeRule<TvMainActivity>()

    /**
     * The RuleChain order matters: the server and the prefs pointing at it must exist before the
     * Compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun aGenrePromptGetsMovieCardsOfThatGenreAndOneOfThemPlays() {
        val vm = ViewModelProvider(compose.activity)[StreamingViewModel::class.java]
        // The genre check below looks each card up in moviesList with first{}, which would throw
        // while the list is still empty.
        compose.waitUntil(10_000) { vm.moviesList.value.isNotEmpty() }

        compose.onNodeWithContentDescription("Swapno AI").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Suggest some drama for tonight")
        compose.onNodeWithText("Ask AI").performClick()
        compose.waitUntil(10_000) { vm.aiEngine.activeMessages.value.lastOrNull()?.role == "assistant" }

        val cards = vm.aiEngine.activeMessages.value.last().movieCards
        assertTrue(cards.isNotEmpty())
        assertTrue(cards.all { card -> vm.moviesList.value.first { it.id == card.id }.category.contains("Drama") })

        // Paper Lanterns is a Drive title: its resolved gateway stream reaches the shell's player.
        val title = cards.first { it.id == "mov_paper_lanterns" }.title
        compose.onNodeWithContentDescription(title).performClick()
        // playerUrl() can be null before playback starts. Comparing with true turns that null into
        // false, so waitUntil keeps polling.
        compose.waitUntil(10_000) { compose.activity.playerUrl()?.endsWith("/api/drive/stream/1DrvPaperLanternsFile") == true }
    }
}
