/*
 * Drives TvPlayTubePlayer in a bare activity from a single video state. A short-link video url
 * must load an HTML page into a WebView with the video id and a registered JavaScript interface.
 * Back on the focused node must call onClose once. A plain http url must then reach the media3
 * PlayerView.
 */
package com.almerix.tv.player

import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.example.data.PlayTubeVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvPlayTubePlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun youTubeUrlsPlayInTheEmbedOtherUrlsInExoPlayerAndBackCloses() {
        // setup() moves the activity to resumed, so setContent composes at once.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val video = mutableStateOf(PlayTubeVideo("yt1", title = "Clip", streamUrl = "https://youtu.be/abcDEF12345"))
        // Counts onClose calls, so the Back press can be checked to close exactly once.
        var closed = 0
        // key() on the id discards the player's composition when the video changes, so the second
        // video gets a fresh player rather than the embed.
        activity.setContent { key(video.value.id) { TvPlayTubePlayer(video.value, onClose = { closed++ }) } }

        compose.waitUntil(10_000) { activity.allViews().any { it is WebView } }
        // single() also asserts that exactly one WebView exists.
        val web = shadowOf(activity.allViews().filterIsInstance<WebView>().single())
        // The page comes from loadDataWithBaseURL; its text must contain the id taken from the url
        // and the seek helper.
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("videoId: 'abcDEF12345'") && page.contains("function seekRelative(s)"))
        // Checks that an interface is registered under the name PlayTubeBridge.
        assertNotNull(web.getJavascriptInterface("PlayTubeBridge"))

        // Key input needs a focused node, so this waits until the player has taken focus.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Back) }
        assertEquals(1, closed)

        video.value = PlayTubeVideo("v2", title = "Direct", streamUrl = "http://127.0.0.1:9/clip.mp4")
        // The same waitUntil pattern as the host test; it passes once the PlayerView holds the
        // direct url.
        compose.waitUntil(10_000) { activity.playerUrl() == "http://127.0.0.1:9/clip.mp4" }
        // Destroys the activity and drains the looper so pending main-thread work from the player
        // runs before the test ends.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
