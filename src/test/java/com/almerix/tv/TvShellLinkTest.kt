package com.almerix.tv

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.StreamingViewModel
import com.example.data.TvDeviceLinkManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.gateway.GatewayStubServer

/** Pairing through the phone-link server (real HTTP on 127.0.0.1), then commands of both vocabularies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvShellLinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var controller: ActivityController<TvMainActivity>

    @Before
    fun startShell() {
        // Frames (and the shell's delays) advance only in waitFor, so timed alerts stay readable.
        compose.mainClock.autoAdvance = false
        controller = startShellWithStubs()
    }

    @After
    fun stopShell() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        GatewayStubServer.stop()
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitForText(text: String) = compose.waitFor { count(text) > 0 }

    private fun send(token: String, vararg fields: Pair<String, String>) {
        val body = JSONObject().put("token", token)
        fields.forEach { (k, v) -> body.put(k, v) }
        assertEquals(200, linkCall("POST", "/command", body).first)
    }

    @Test
    fun pairingThenCommandsOfBothVocabularies() {
        val host = TvDeviceLinkManager.tvHostState.value
        assertEquals(403, linkCall("POST", "/pair", JSONObject().put("code", "x").put("clientName", "Pixel")).first)
        assertEquals(401, linkCall("POST", "/command", JSONObject().put("token", "nope").put("action", "HOME")).first)
        val (status, paired) = linkCall("POST", "/pair", JSONObject().put("code", host.pairingCode).put("clientName", "Pixel"))
        assertEquals(200, status)
        val token = paired.getString("token")
        assertTrue(linkCall("GET", "/status", null).second.getBoolean("isPaired"))
        waitForText("📱 Linked to Pixel")

        // the shell's vocabulary
        send(token, "action" to "MESSAGE", "payload" to "Hello from the phone")
        waitForText("Hello from the phone")
        // the collector's vocabulary
        send(token, "action" to "SLEEP_TIMER", "value" to "30")
        waitForText("⏳ TV Sleep Timer set for 30 minutes")

        // PLAY_CHANNEL and CHANNEL look channels up in the list loaded after the first composition
        val viewModel = ViewModelProvider(controller.get())[StreamingViewModel::class.java]
        compose.waitFor { viewModel.channelsList.value.size >= 2 }
        compose.settle()
        val channel = viewModel.channelsList.value.last()
        val before = count(channel.name)
        send(token, "action" to "PLAY_CHANNEL", "payload" to channel.id)
        compose.waitFor { count(channel.name) > before }
        send(token, "action" to "KEY", "value" to "BACK")
        compose.waitFor { count(channel.name) == before }
    }

    @Test
    fun linkModalShowsPairingAndSignsInByPhone() {
        compose.onNodeWithContentDescription("Link device").performClick()
        waitForText("Pairing code: ${TvDeviceLinkManager.tvHostState.value.pairingCode}")

        compose.onNodeWithText("Phone number").performTextInput("01700000001")
        compose.onNodeWithText("Send code").performClick()
        waitForText("Code sent to 01700000001")
        val outbox = URL("$stubBase/v1/sms-gateway/outbox?phone=01700000001").readText()
        val code = JSONObject(outbox).getString("last_code")
        // the gateway key comes from the settings, not from the app's code
        assertEquals("sms-key-from-settings", JSONObject(outbox).getJSONArray("messages").getJSONObject(0).getString("api_key"))

        compose.onNodeWithText("Code").performTextInput("0000000".take(code.length).let { if (it == code) "1111111".take(code.length) else it })
        compose.onNodeWithText("Verify code").performClick()
        waitForText("Incorrect OTP code (2 attempts left)") // the error is shown
        compose.onNodeWithText("Code").performTextReplacement(code)
        compose.onNodeWithText("Verify code").performClick()
        waitForText("✓ Signed in as 01700000001")
    }

    @Test
    fun castNeedsANameAndAChannelZapReplacesThePlayingVideo() {
        val token = linkCall("POST", "/pair", JSONObject().put("code", TvDeviceLinkManager.tvHostState.value.pairingCode)).second.getString("token")
        val viewModel = ViewModelProvider(controller.get())[StreamingViewModel::class.java]
        send(token, "action" to "APP", "value" to "PLAYTUBE")
        compose.waitFor { viewModel.playTubeVideos.value.isNotEmpty() && viewModel.channelsList.value.isNotEmpty() }
        compose.settle()
        val video = viewModel.playTubeVideos.value.first()
        val channel = viewModel.channelsList.value.first()
        val videoTitles = count(video.title)
        val channelNames = count(channel.name)

        send(token, "action" to "CAST", "value" to "PLAYTUBE", "extra" to "") // names nothing, so nothing plays
        compose.settle()
        assertEquals(videoTitles, count(video.title))

        send(token, "action" to "CAST", "value" to "PLAYTUBE", "extra" to video.id)
        compose.waitFor { count(video.title) > videoTitles }
        send(token, "action" to "CHANNEL", "value" to "NEXT") // with no channel playing, NEXT starts the first one
        compose.waitFor { count(channel.name) > channelNames }
    }

    @Test
    fun backAndHomeHandling() {
        val host = TvDeviceLinkManager.tvHostState.value
        val token = linkCall("POST", "/pair", JSONObject().put("code", host.pairingCode)).second.getString("token")
        compose.settle()
        val movies = count("Movies")
        val search = count("Search")

        send(token, "action" to "APP", "value" to "MOVIES")
        compose.waitFor { count("Movies") > movies }
        send(token, "action" to "BACK") // a non-home destination goes back to HOME
        compose.waitFor { count("Movies") == movies }

        send(token, "action" to "SEARCH", "payload" to "dune")
        compose.waitFor { count("Search") > search }
        send(token, "action" to "HOME") // HOME closes search (and every player and dialog)
        compose.waitFor { count("Search") == search }

        send(token, "action" to "KEY", "value" to "BACK") // at HOME with nothing open, the system back leaves the app
        compose.waitForIdle()
        assertTrue(controller.get().isFinishing)
    }
}

/** Advances frame by frame (16 ms each, with a little real time for the servers' threads) until [condition], for up to 20 s. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        if (condition()) return
        mainClock.advanceTimeByFrame()
        waitForIdle()
        Thread.sleep(10)
    }
    throw AssertionError("condition not met within 20 s")
}

/** Lets loads land and the screen settle (about 50 frames). */
internal fun ComposeTestRule.settle() = repeat(50) {
    mainClock.advanceTimeByFrame()
    waitForIdle()
    Thread.sleep(10)
}

/** Base url of the stand-ins started by [startShellWithStubs]. */
internal var stubBase = ""

/** Points the settings at the stand-ins (stubs/gateway) and a free link port, then starts the shell. */
internal fun startShellWithStubs(intent: android.content.Intent? = null): ActivityController<TvMainActivity> {
    // AndroidViewModelFactory keeps the first test's Application in a static field; Robolectric makes
    // a new Application per test, so drop it (or the view model reads an earlier test's settings).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val gateway = "http://127.0.0.1:" + GatewayStubServer.start(0)
    stubBase = gateway
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE).edit()
        .putString("gateway_base_url", gateway).putString("subtitles_base_url", gateway)
        .putString("sms_send_base_url", gateway).putString("sms_verify_base_url", gateway)
        .putString("sms_api_key", "sms-key-from-settings")
        .putString("supabase_url", gateway).putString("supabase_key", "test-key")
        .putInt("tv_link_port", 0)
        .commit()
    return (if (intent == null) Robolectric.buildActivity(TvMainActivity::class.java) else Robolectric.buildActivity(TvMainActivity::class.java, intent)).setup()
}

/** One HTTP call to the phone-link server on 127.0.0.1. */
internal fun linkCall(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
    val port = TvDeviceLinkManager.tvHostState.value.port
    val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = conn.responseCode
    val text = (if (status < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
    conn.disconnect()
    return status to JSONObject(text)
}
