/*
 * Hosts TvMoviePlaybackHost in a bare ComponentActivity with a real StreamingViewModel. Each check
 * puts a new Movie in a mutableStateOf, then waits until the first PlayerView's media item carries
 * the url the host resolved for it. The cases are a direct url with gateway subtitles reached
 * through the Captions key, an id-only movie resolved to a gateway download, and a share link
 * shown as a quality-ladder notice. The last two are a video page that opens a WebView and a file
 * link resolved to a gateway stream. The view model and activity are lazy, so they are built on
 * first use inside a test, after the rule chain has started the stub.
 */
package com.almerix.tv.player

import android.app.Application
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.almerix.tv.TvMoviePlaybackHost
import com.example.data.GatewayStubRule
import com.example.data.Movie
import com.example.data.StreamingViewModel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class TvMoviePlaybackHostTest {
    private val stub = GatewayStubRule()
    private val compose = createEmptyComposeRule()

    /**
     * The chain fixes the order: the stub starts before the compose rule and stops after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val vm by lazy { StreamingViewModel(ApplicationProvider.getApplicationContext<Application>()) }
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    /**
     * Kept in compose state, so assigning a new Movie recomposes the host with it.
     */
    private val movie = mutableStateOf(Movie("mov_neon_harbor", "Neon Harbor", streamUrl = "http://127.0.0.1:9/direct.mp4"))

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * The callbacks are no-ops; the tests observe only the player and the screen.
     */
    private fun host() = activity.setContent { TvMoviePlaybackHost(movie.value, vm, true, { _, _, _ -> }, {}) }

    private fun plays(m: Movie, expected: String) {
        movie.value = m
        // Passes only once the first PlayerView's current media item has exactly the expected uri.
        compose.waitUntil(10_000) { activity.playerUrl() == expected }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun eachKindOfStreamUrlReachesThePlayerAsItsResolvedStream() {
        host()
        plays(movie.value, "http://127.0.0.1:9/direct.mp4")
        // Its subtitles come from the gateway (subtitles_base_url); the Captions key lists them.
        compose.waitUntil(10_000) {
            // listed is a lambda, so each call queries the current semantics tree.
            val listed = { compose.onAllNodes(hasText("Bangla", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Presses Captions while the list is hidden. If no node has focus yet, runCatching
            // absorbs the failure and the next poll tries again.
            if (!listed()) runCatching { compose.onNode(isFocused()).performKeyInput { pressKey(Key.Captions) } }
            listed()
        }
        // MovieBox-style id: the gateway's 1080p download is picked.
        plays(Movie("mb_4410021", "Star Freight"), "${stub.baseUrl}/download/mb_4410021_1080")

        // A share link becomes the gateway's HLS ladder; without an HLS module the player shows
        // the ladder's label and a playback notice instead of playing it.
        movie.value = Movie("mov_share", "Shared", streamUrl = "https://www.terabox.com/s/1ShareXyz")
        compose.waitUntil(10_000) {
            // The ladder label and the notice must both be on screen in the same poll.
            compose.onAllNodes(hasText("1080p, 720p, 480p")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("can't be played", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

        movie.value = Movie("mov_yt", "Trailer", streamUrl = "https://www.youtube.com/watch?v=abcDEF12345")
        // Only the presence of a WebView is checked, not what it loads.
        compose.waitUntil(10_000) { activity.allViews().any { it is WebView } }
    }

    @Test
    fun aDriveLinkPlaysTheGatewayDriveStream() {
        host()
        // The expected stream path ends with the file id taken from the link.
        plays(Movie("mov_drive", "Drive", streamUrl = "https://drive.google.com/file/d/AbC123/view"), "${stub.baseUrl}/api/drive/stream/AbC123")
    }
}
