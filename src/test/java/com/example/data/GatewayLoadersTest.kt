/*
 * Checks that StreamingViewModel's gateway loaders turn the server's data into published state. It
 * covers the catalog lists, the home layout, the external catalog with search and stream
 * resolution, the sports hub order, and what happens when the server goes away. Each loader
 * returns a Job that is joined inside runBlocking before the assertions. The view model is built
 * lazily, after GatewayStubRule has pointed the settings at the server.
 */
package com.example.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayStubServer

@RunWith(RobolectricTestRunner::class)
class GatewayLoadersTest {
    @get:Rule
    val stub = GatewayStubRule()

    private val vm by lazy { StreamingViewModel(ApplicationProvider.getApplicationContext<Application>()) }

    @Test
    fun catalogLoadersPublishTheGatewayCatalog() = runBlocking {
        // All four loads are started as the list is built, then each is joined in turn.
        listOf(
            vm.loadMoviesFromGateway(forceRefresh = true), vm.loadSeriesFromGateway(forceRefresh = true),
            vm.loadShortsSeries(), vm.loadLiveChannels()
        ).forEach { it.join() }

        assertEquals(7, vm.moviesList.value.size)
        val river = vm.seriesList.value.first { it.id == "ser_river_city" }
        // River City must carry episodes from both seasons 1 and 2.
        assertEquals(setOf(1, 2), river.episodes.map { it.season }.toSet())
        assertEquals(listOf(1, 2, 3, 4, 5), vm.channelsList.value.map { it.channelNumber })
        // Every short episode's seriesId must match the series that holds it.
        assertTrue(vm.shortSeriesList.value.all { s -> s.episodes.all { it.seriesId == s.id } })
        // "{base}" in the data became the stand-in's own url.
        assertTrue(vm.moviesList.value.first().imgUrl.startsWith(stub.baseUrl))
    }

    @Test
    fun homeLayoutJoinsCarouselTopTenAndSectionsWithMovies() = runBlocking {
        vm.loadDynamicHomeLayout(forceRefresh = true).join()

        val layout = vm.dynamicHomeLayout.value!!
        assertEquals("Neon Harbor", layout.carousel.first().movie?.title)
        // Of the three carousel entries, only the third is inactive.
        assertEquals(listOf(true, true, false), layout.carousel.map { it.active })
        assertEquals("mb_4410021", layout.top10.last().id)
        assertEquals(listOf("mov_quiet_room"), layout.prioritySections.first { it.title == "Edge of Your Seat" }.items.map { it.id })
    }

    @Test
    fun externalCatalogSearchAndStreamsComeFromTheRequest() = runBlocking {
        vm.loadGatewayMediaCatalog().join()
        assertTrue(vm.moviesList.value.any { it.id == "mb_4410022" && it.streamUrl == "/api/external/downloads?subject_id=4410022" })

        vm.searchCloudDownloader("harbor").join()
        assertEquals(listOf("4410022"), vm.cloudSearchResults.value.map { it.id })
        assertEquals(false, vm.isCloudSearching.value)

        // Splits the returned pair into the stream sources and the info holding captions, for
        // season 2, episode 2.
        val (sources, info) = vm.resolveMovieBoxWebStreams("4410022", 2, 2)
        // The sources must come in this order: 720p, 360p, then Auto.
        assertEquals(listOf("720p", "360p", "Auto"), sources.map { it.displayResolution })
        assertTrue(sources.first().url!!.endsWith("/download/mb_4410022_s2_e2_720"))
        assertEquals(listOf("en"), info.captions.map { it.languageCode })

        // Season 2 has two episodes only, so episode 3 resolves to nothing.
        assertTrue(vm.resolveMovieBoxWebStreams("4410022", 2, 3).first.isEmpty())
    }

    @Test
    fun sportsHubKeepsLiveThenUpcomingThenRecent() = runBlocking {
        vm.fetchSportsMatches().join()
        // Matches must be ordered live first, then upcoming, then recent.
        assertEquals(listOf("m_cup_final", "m_derby", "m_semi"), vm.liveSportsMatches.value.map { it.id })
        assertEquals("182/4", vm.liveSportsMatches.value.first().team1Score)
    }

    @Test
    fun failedLoadKeepsTheListsAndSendsAToast() = runBlocking {
        vm.loadMoviesFromGateway(forceRefresh = true).join()
        val before = vm.moviesList.value
        // Stopping the server makes the next load fail.
        GatewayStubServer.stop()

        vm.loadMoviesFromGateway(forceRefresh = true).join()

        // The failed load must leave the earlier list unchanged.
        assertEquals(before, vm.moviesList.value)
        // first() suspends until a toast is emitted, and withTimeout fails the test if none
        // arrives within 5 s.
        val toast = withTimeout(5_000) { vm.tvToastEvents.first() }
        // The toast text doubles as the assertion message, so a mismatch shows what was sent.
        assertTrue(toast, toast.startsWith("Could not load movies"))
    }
}
