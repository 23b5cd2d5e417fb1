/*
 * Plain JUnit tests, on five fixed channels, of SwapnoAiChannelMatcher's ranking and best match
 * and of SwapnoAiEngine's bold-markdown parser.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SwapnoAiRulesTest {

    private val somoy = LiveChannel("1", "Somoy News", category = "News", country = "Bangladesh")
    private val tSports = LiveChannel("2", "T Sports", category = "Sports", country = "Bangladesh")
    private val starSports = LiveChannel("3", "Star Sports 1", category = "Sports", country = "India")
    private val cartoon = LiveChannel("4", "Cartoon Network", category = "Kids", country = "USA")
    private val gazi = LiveChannel("5", "Gazi TV", category = "Sports", country = "Bangladesh")
    private val channels = listOf(somoy, tSports, starSports, cartoon, gazi)

    @Test
    fun rankingPutsTheNamedChannelFirstThenScoresThenCatalogOrderLeavingOutMentionedAndCapped() {
        val ranked = SwapnoAiChannelMatcher.rankChannelsForPrompt(
            allChannels = channels,
            query = "Cricket on T-Sports, or other sports channels from India?",
            mentionedNames = setOf("gazi tv"),
            limit = 3
        )
        // T Sports is named in the query (as T-Sports), so it comes first. Star Sports 1 follows
        // on sports and India. Gazi TV is left out as already mentioned. The limit of three leaves
        // room for Somoy News, which comes ahead of Cartoon Network in catalog order.
        assertEquals(listOf(tSports, starSports, somoy), ranked)
    }

    @Test
    fun bestMatchPrefersIdThenNameThenClosestContainingName() {
        // An id match wins even when the name points to another channel.
        assertEquals(starSports, SwapnoAiChannelMatcher.findBestChannelMatch(channels, "3", "Somoy News"))
        assertEquals(tSports, SwapnoAiChannelMatcher.findBestChannelMatch(channels, "x", "t-sports"))
        // An empty id and no exact name fall back to the channel whose name contains the query.
        assertEquals(starSports, SwapnoAiChannelMatcher.findBestChannelMatch(channels, "", "Star Sports"))
        assertNull(SwapnoAiChannelMatcher.findBestChannelMatch(channels, "", "HBO"))
    }

    @Test
    fun boldMarkdownIsRemovedAndItsRangesEndJustPastTheBoldText() {
        val (text, ranges) = SwapnoAiEngine.parseBoldMarkdown("Watch **Dune** and **Arrival** now, ** unpaired")
        assertEquals("Watch Dune and Arrival now, ** unpaired", text)
        // In the cleaned text, Dune covers indexes 6 to 9 and Arrival 15 to 21. Each range ends
        // one past the last letter, and the unpaired ** stays as plain text.
        assertEquals(listOf(6..10, 15..22), ranges)
    }
}
