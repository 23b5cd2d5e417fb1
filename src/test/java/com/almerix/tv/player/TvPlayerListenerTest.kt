/*
 * Checks how TvPlayerListener handles repeated decoder failures. It builds the listener on a real
 * ExoPlayer under Robolectric, with Compose state holders for the active url and the playback
 * state, and calls onPlayerError directly with a decoding-failure PlaybackException. The first
 * failure must move the active url to the other source and set LOADING. The second failure must
 * leave the url alone and set ERROR, so no source is tried twice.
 */
package com.almerix.tv.player

import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.data.StreamSource
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvPlayerListenerTest {
    /**
     * A real player is built for each test instance, and release() frees it after the test.
     */
    private val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()

    @After
    fun release() {
        player.release()
        // Runs tasks still queued on the main looper, including any posted while releasing the
        // player, so they do not carry into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun decoderFailuresTryEachSafeStreamOnceThenEndInError() {
        val activeUrl = mutableStateOf("https://cdn.test/a-1080.mp4")
        val state = mutableStateOf(TvPlayerPlaybackState.PLAYING)
        // Arguments are positional. activeUrl is passed both as mutable state and as its current
        // value, and the two-item source list is the set the listener may switch between.
        val listener = TvPlayerListener(
            false, player, state, mutableIntStateOf(0), mutableLongStateOf(0L), mutableStateOf(false),
            mutableStateOf("Default"), mutableStateOf(emptyList()),
            listOf(StreamSource("A", "1080", url = "https://cdn.test/a-1080.mp4"), StreamSource("B", "720", url = "https://cdn.test/b-720.mp4")),
            TestScope(StandardTestDispatcher()), activeUrl, mutableStateOf("1080p"), mutableStateOf(null),
            activeUrl.value, mutableIntStateOf(0)
        )
        // ERROR_CODE_DECODING_FAILED is the code that triggers the source switch under test.
        val decoderFailure = PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODING_FAILED)

        listener.onPlayerError(decoderFailure)
        assertEquals("https://cdn.test/b-720.mp4", activeUrl.value)
        assertEquals(TvPlayerPlaybackState.LOADING, state.value)

        // The 1080p stream already failed, so the second failure does not go back to it.
        listener.onPlayerError(decoderFailure)
        assertEquals("https://cdn.test/b-720.mp4", activeUrl.value)
        assertEquals(TvPlayerPlaybackState.ERROR, state.value)
    }
}
