/*
 * Drives TvVideoPlayerKeyHandler with synthetic key-down events and watches the results through
 * the Compose state holders and the selection callback it is built with. A fresh handler is built
 * for each press, for whichever channel counts as current. The channel list, the recorded
 * selections and the HUD, drawer and numeric states are shared fields. Because the coroutine scope
 * runs on a StandardTestDispatcher, the delayed numeric switch only fires when the test advances
 * virtual time.
 */
package com.almerix.tv.player

import android.os.Looper
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.data.CaptionTrack
import com.example.data.LiveChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvVideoPlayerKeyHandlerTest {
    /**
     * Fifteen channels sit at positions 0 to 14 with numbers 101 to 115, then ch12b at position 15
     * with number 12. Typing 12 could therefore mean ch12, twelfth in the list, or ch12b, whose
     * channel number is 12.
     */
    private val channels = (1..15).map { LiveChannel(id = "ch$it", name = "Channel $it", channelNumber = it + 100) } +
        LiveChannel(id = "ch12b", name = "Twelve", channelNumber = 12)
    private val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
    private val scope = TestScope(StandardTestDispatcher())
    /**
     * Each channel passed to the handler's selection callback is appended here in call order.
     */
    private val selected = mutableListOf<LiveChannel>()
    private val hudChannel = mutableStateOf<LiveChannel?>(null)
    private val hudVisible = mutableStateOf(false)
    private val drawerVisible = mutableStateOf(true)
    private val controlsVisible = mutableStateOf(false)
    private val numericBuffer = mutableStateOf("")
    private val numericOverlay = mutableStateOf(false)

    /**
     * Arguments are positional: current is the channel being watched, and the lambda records every
     * selection into selected.
     */
    private fun handler(current: LiveChannel) = TvVideoPlayerKeyHandler(
        player, true, channels, scope, null, {}, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
        controlsVisible, current, { selected += it }, hudChannel, hudVisible, drawerVisible,
        mutableStateOf(emptyList<CaptionTrack>()), numericBuffer, mutableStateOf(null), numericOverlay,
        mutableStateOf<Job?>(null), mutableLongStateOf(0L), mutableStateOf(false),
        mutableStateOf(TvPlayerPlaybackState.PLAYING), FocusRequester()
    )

    /**
     * Wraps a native ACTION_DOWN event and asserts that the handler reports it as consumed.
     */
    private fun press(h: TvVideoPlayerKeyHandler, code: Int) =
        assertTrue(h(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code))))

    @After
    fun release() {
        player.release()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun channelUpZapsToTheNextChannelAndWrapsAfterTheLast() {
        // channels[14] is ch15, so channel up moves to index 15, ch12b. From ch12b, the last
        // entry, channel up wraps to ch1.
        press(handler(channels[14]), NativeKeyEvent.KEYCODE_CHANNEL_UP)
        press(handler(channels[15]), NativeKeyEvent.KEYCODE_CHANNEL_UP)

        assertEquals(listOf("ch12b", "ch1"), selected.map { it.id })
        assertEquals("ch1", hudChannel.value?.id)
        assertTrue(hudVisible.value)
        assertFalse(drawerVisible.value)
    }

    @Test
    fun typedDigitsPickTheChannelNumberAndSwitchAfterThePause() {
        val h = handler(channels[0])
        press(h, NativeKeyEvent.KEYCODE_1)
        press(h, NativeKeyEvent.KEYCODE_2)
        assertEquals("12", numericBuffer.value)
        assertTrue(numericOverlay.value)

        // 1,100 ms of virtual time is not enough for the pending switch to fire, but 200 ms more
        // (1,300 in total) is, so the switch delay lies in between.
        scope.testScheduler.advanceTimeBy(1_100L)
        assertTrue(selected.isEmpty())
        scope.testScheduler.advanceTimeBy(200L)
        // Channel number 12 wins over the 12th position in the list.
        assertEquals(listOf("ch12b"), selected.map { it.id })
        // Once the switch runs, the typed buffer and its overlay are cleared.
        assertEquals("", numericBuffer.value)
        assertFalse(numericOverlay.value)
    }
}
