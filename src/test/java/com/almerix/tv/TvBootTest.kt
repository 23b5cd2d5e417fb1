/*
 * Robolectric tests of start-up at boot. TvBootReceiver is called directly with BOOT_COMPLETED,
 * and the tests then check the activity and service it asked to start and the notification it
 * posted. Each shell is built through startShellWithStubs, which points the settings at a
 * GatewayStubServer. stop() tears the activity down, drains the main looper and stops that server.
 */
package com.almerix.tv

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.almerix.tv.receiver.TvBootReceiver
import com.almerix.tv.receiver.TvWakeService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.gateway.GatewayStubServer

/** Boot start: TvBootReceiver → TvMainActivity with the boot hint, TvWakeService's notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvBootTest {
    /**
     * The empty rule creates no activity of its own; it drives whichever one the test starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null when a test starts no activity, as in autostartOffStartsNothing, which is why
     * stop() uses safe calls.
     */
    private var controller: ActivityController<TvMainActivity>? = null
    private val bootHint = "⚡ SwapnoFlix Auto-Started on TV Power-On"

    @Before
    fun frames() {
        // The clock is manual, so frames advance only when waitFor steps it, and the timed boot
        // hint is still on screen when it is checked.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        // Runs main-looper work posted during teardown before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle()
        GatewayStubServer.stop()
    }

    private fun waitForText(text: String) =
        compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun bootBroadcastStartsShellWithBootHint() {
        TvBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // nextStartedActivity pops the recorded intent; a second read would return the next intent
        // or null.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TvMainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("AUTO_LAUNCHED_ON_BOOT", false))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification with id 999 must exist right after the broadcast and be gone once the
        // shell is in front.
        assertNotNull(notifications.getNotification(999))

        // the wake service it starts posts its foreground notification
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(TvWakeService::class.java.name, serviceIntent.component?.className)
        // Robolectric doesn't run a started service by itself. Building it from the recorded
        // intent runs onCreate, so its foreground notification can be read.
        val service = Robolectric.buildService(TvWakeService::class.java, serviceIntent).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The receiver's own launch intent is passed on, so the shell starts with the
        // AUTO_LAUNCHED_ON_BOOT extra.
        controller = startShellWithStubs(started)
        waitForText(bootHint)
        assertNull(notifications.getNotification(999)) // dismissed once the shell is in front
    }

    @Test
    fun relaunchOfRunningShellShowsBootHint() {
        controller = startShellWithStubs()
        assertTrue(compose.onAllNodesWithText(bootHint).fetchSemanticsNodes().isEmpty())
        // newIntent delivers the boot extra to an activity that already exists, which covers a
        // shell that was running before the broadcast.
        controller!!.newIntent(Intent(app, TvMainActivity::class.java).putExtra("AUTO_LAUNCHED_ON_BOOT", true))
        waitForText(bootHint)
    }

    @Test
    fun autostartOffStartsNothing() {
        // Writes the flag into device-protected storage, a separate store from the normal
        // preferences. commit() makes it visible before onReceive reads it.
        app.createDeviceProtectedStorageContext().getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("tv_autostart_on_boot", false).commit()
        TvBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With autostart off, no activity intent is recorded.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
