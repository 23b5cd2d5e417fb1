/*
 * Checks, under Robolectric, that the view model's watch context toggles titles on and off the
 * watchlist. It checks that both kinds of progress update feed the view model's continue-watching
 * list. It checks that this state, the TV settings and the favorite channels come back in a second
 * view model built on the same Application. It also checks the adult-content filter on sample
 * titles.
 */
package com.example.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchContextTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val movie = Movie(id = "mov_quiet_room", title = "The Quiet Room", imgUrl = "http://img/q.png", category = "Thriller")

    @Test
    fun toggleWatchlistAddsThenRemoves() {
        val watch = StreamingViewModel(app).watchContext
        watch.toggleWatchlist(movie)
        assertEquals(listOf("mov_quiet_room"), watch.watchlist.value.map { it.id })
        watch.toggleWatchlist(movie)
        assertTrue(watch.watchlist.value.isEmpty())
    }

    @Test
    fun bothProgressCallsFeedOneContinueWatchingList() {
        val vm = StreamingViewModel(app)
        val watch = vm.watchContext
        watch.updateWatchProgress(movie, 0.3f, 30 * 60_000L, 100 * 60_000L)
        watch.updateContinueWatchingProgress("lec_kotlin_2", 0.5f)
        // The later update is listed first, so the list runs from the newest update to the oldest.
        assertEquals(listOf("lec_kotlin_2", "mov_quiet_room"), vm.continueWatchingList.value.map { it.id })
        // 30 of 100 minutes watched leaves 70 minutes, which is shown as "70m left".
        assertEquals("70m left", vm.continueWatchingList.value[1].durationText)

        watch.updateContinueWatchingProgress("mov_quiet_room", 0.6f)
        // Updating the movie again by its id moves it to the front with the new progress.
        assertEquals(0.6f, vm.continueWatchingList.value.first().progress)
        // Finishing a title takes it off the list.
        watch.updateWatchProgress(movie, 0.97f, 97 * 60_000L, 100 * 60_000L)
        assertEquals(listOf("lec_kotlin_2"), vm.continueWatchingList.value.map { it.id })
    }

    @Test
    fun watchContextAndSettingsSurviveARestart() {
        StreamingViewModel(app).apply {
            watchContext.toggleWatchlist(movie)
            watchContext.updateWatchProgress(movie, 0.4f, 40_000L, 100_000L)
            setTvTheme("Midnight Navy")
            setTvAutoPlayOnStart(true)
            toggleFavoriteChannel("ch_news24")
        }

        // A fresh view model on the same Application must read back everything the first one
        // stored.
        val restarted = StreamingViewModel(app)
        assertEquals(listOf(movie), restarted.watchContext.watchlist.value)
        assertEquals(0.4f, restarted.continueWatchingList.value.single().progress)
        assertEquals("Midnight Navy", restarted.tvTheme.value)
        assertTrue(restarted.tvAutoPlayOnStart.value)
        assertEquals(setOf("ch_news24"), restarted.favoriteChannels.value)
    }

    @Test
    fun adultFilterMatchesWholeMarkersOnly() {
        val vm = StreamingViewModel(app)
        assertTrue(vm.containsAdultContent("Midnight XXX Files Thriller"))
        assertTrue(vm.containsAdultContent("Late Show 18+ only"))
        // "Essex" has "sex" only inside a longer word, which this case expects not to count as a
        // marker.
        assertFalse(vm.containsAdultContent("Essex Boys Crime Drama"))
    }
}
