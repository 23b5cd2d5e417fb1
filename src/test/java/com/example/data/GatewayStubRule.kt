package com.example.data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStubServer

/**
 * Starts the gateway stand-in on a free 127.0.0.1 port and points every host setting of
 * "swapnoflix_prefs" at it; stops it afterwards. Use as `@get:Rule val stub = GatewayStubRule()`
 * in a Robolectric test (the settings are written into the test's application context).
 * AndroidViewModelFactory keeps the first Application it was given in a static field, so a later
 * test's view model would be built on an earlier test's Application: that field is cleared too.
 * Afterwards it runs what is left on the main looper: Robolectric drops it between tests, and a dropped
 * Compose dispatch leaves AndroidUiDispatcher.Main stuck (no snapshot applies) for every later test.
 */
class GatewayStubRule : ExternalResource() {
    var port: Int = 0
        private set

    val baseUrl: String
        get() = "http://127.0.0.1:$port"

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.declaredFields
            .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == ViewModelProvider.AndroidViewModelFactory::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        port = GatewayStubServer.start(0)
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("gateway_base_url", baseUrl)
            .putString("subtitles_base_url", baseUrl)
            .putString("sms_send_base_url", baseUrl)
            .putString("sms_verify_base_url", baseUrl)
            .putString("supabase_url", baseUrl)
            .putString("supabase_key", "stub-anon-key")
            .commit()
    }

    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        GatewayStubServer.stop()
    }
}
