/*
 * Tests StreamingViewModel's account flows against GatewayStubRule's server: phone OTP request and
 * verification, email signup, loading profile, course and video data, and syncing the watchlist
 * and watch progress. The view model is created lazily, so it is only built inside a test, after
 * the rule has written the host settings. Callback-style calls are awaited by pumping the main
 * looper, the loaders are awaited by joining their jobs, and server state is read back with plain
 * OkHttp GETs.
 */
package com.example.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.user.UserInfo
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val stub = GatewayStubRule()

    private val vm by lazy { StreamingViewModel(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * Sends a GET with an apikey header to the server and returns the body text. The !! fails the
     * test if there is no body.
     */
    private fun get(path: String): String =
        OkHttpClient().newCall(Request.Builder().url(stub.baseUrl + path).addHeader("apikey", "k").build()).execute().use { it.body!!.string() }

    /** The OTP pieces finish on the main thread, so the main looper is run while waiting. */
    private fun awaitMain(done: () -> Boolean) {
        // A 15-second wall-clock limit. Once it passes, check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Each pass runs the queued main-looper tasks, so callbacks posted there get a chance
            // to set the flag.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun otpRequestThenWrongThenRightCodeSignsIn() {
        val phone = "+8801711000001"
        var sent = false
        vm.requestPhoneOtp(phone, onSuccess = { sent = true }, onError = { error(it) })
        awaitMain { sent }
        // 300 seconds is the countdown expected right after a successful request.
        assertEquals(300, vm.otpTimerSeconds.value)
        // Reads the code actually sent for this phone from the server's outbox, with the plus sign
        // url-encoded as %2B.
        val code = JSONObject(get("/v1/sms-gateway/outbox?phone=%2B8801711000001")).getString("last_code")

        var wrong: String? = null
        // Picks a code that must differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        vm.verifyOtp(phone, if (code == "000000") "111111" else "000000", onSuccess = { error("accepted a wrong code") }, onError = { wrong = it })
        awaitMain { wrong != null }
        // One wrong try leaves two attempts, and the same message is mirrored into
        // firebaseAuthError.
        assertEquals("Incorrect OTP code (2 attempts left)", wrong)
        assertEquals(wrong, vm.firebaseAuthError.value)

        var signedIn = false
        vm.verifyOtp(phone, code, onSuccess = { signedIn = true }, onError = { error(it) })
        awaitMain { signedIn }
        assertTrue(vm.isLoggedIn.value)
        assertEquals("User 0001", vm.userDisplayName.value)
        assertTrue(vm.prefs.getBoolean("is_logged_in", false))
        assertEquals(AppDestination.MAIN_HUB, vm.currentDestination.value)
        // A successful sign-in clears the earlier error.
        assertNull(vm.firebaseAuthError.value)
    }

    @Test
    fun otpRequestForABadNumberReportsTheGatewayError() {
        var err: String? = null
        vm.requestPhoneOtp("12", onSuccess = { error("sent") }, onError = { err = it })
        awaitMain { err != null }
        assertEquals("Invalid phone number", err)
    }

    @Test
    fun signupReturnsTheUserAndRejectsASecondSignup() {
        var first: UserInfo? = null
        var done = false
        // The email is given in mixed case and must come back lower-cased.
        vm.signupWithSupabase("Nadia@Example.com", "secret123") { first = it; done = true }
        awaitMain { done }
        assertEquals("nadia@example.com", first?.email)

        done = false
        // The flag is reset because the second signup still calls back; the rejection itself is
        // reported through firebaseAuthError.
        vm.signupWithSupabase("nadia@example.com", "secret123") { done = true }
        awaitMain { done }
        assertTrue(vm.firebaseAuthError.value!!.contains("already registered"))
    }

    @Test
    fun supabaseLoadersFillProfileCoursesAndVideos() = runBlocking {
        // The user key is written straight into the backing state rather than through a sign-in.
        vm._userEmail.value = "+8801711000001"
        // All four jobs are started while the list is built, before any join, so they run
        // concurrently.
        listOf(
            vm.loadProfilesFromSupabase(), vm.loadCoursesFromSupabase(),
            vm.loadYouTubeSourcesFromSupabase(), vm.loadYouTubePlaylistsFromSupabase()
        ).forEach { it.join() }

        assertEquals("Rahim Uddin", vm.selectedProfile.value?.name)
        // The billing stand-in answers unpaid.
        assertNotEquals("Active", vm.subscriptionStatus.value)
        assertEquals(listOf("crs_kotlin", "crs_photo", "crs_english"), vm.eduCourses.value.map { it.id })
        assertTrue(vm.eduCourses.value[0].lectures[0].videoUrl.contains("youtube.com"))
        assertEquals(4, vm.youtubeHomeVideos.value.size)
        assertEquals(6, vm.playTubeVideos.value.size)
    }

    @Test
    fun syncWritesWatchlistAndProgressToSupabase() = runBlocking {
        vm._userEmail.value = "+8801711000001"
        val movie = Movie(id = "mov_neon_harbor", title = "Neon Harbor")
        vm.watchContext.toggleWatchlist(movie)
        vm.watchContext.updateWatchProgress(movie, 0.25f, 25_000L, 100_000L)

        // Joining the sync job makes sure the rows are written before the GETs below read them.
        vm.syncLocalDataToCloud().join()

        assertEquals("mov_neon_harbor", JSONArray(get("/rest/v1/user_watchlist?user_id=eq.%2B8801711000001")).getJSONObject(0).getString("movie_id"))
        assertEquals(25_000L, JSONArray(get("/rest/v1/watch_progress?media_id=eq.mov_neon_harbor")).getJSONObject(0).getLong("position_ms"))
    }
}
