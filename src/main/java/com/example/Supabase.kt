package com.example

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

/** The code's own Supabase project; both are settings ("supabase_url", "supabase_key" in "swapnoflix_prefs"). */
const val DEFAULT_SUPABASE_URL = "https://supabase.example"
const val DEFAULT_SUPABASE_KEY = "public-anon-key"

/**
 * Builds the app's client from the settings. The view model hands over the application context;
 * a client is rebuilt only when the url or key setting changes.
 */
object SupabaseProvider {
    @Volatile
    var appContext: Context? = null

    private var cached: Triple<String, String, SupabaseClient>? = null

    @Synchronized
    fun current(): SupabaseClient {
        val prefs = appContext?.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
        val url = prefs?.getString("supabase_url", null)?.trim()?.trimEnd('/').orEmpty().ifBlank { DEFAULT_SUPABASE_URL }
        val key = prefs?.getString("supabase_key", null)?.trim().orEmpty().ifBlank { DEFAULT_SUPABASE_KEY }
        cached?.let { (u, k, client) -> if (u == url && k == key) return client }
        val client = createSupabaseClient(supabaseUrl = url, supabaseKey = key) {
            install(Auth) {
                // Sessions live in memory only; nothing of them is stored on the device.
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
                autoLoadFromStorage = false
                alwaysAutoRefresh = false
            }
            install(Postgrest)
        }
        cached = Triple(url, key, client)
        return client
    }
}

/** The app's SupabaseClient, with Auth and Postgrest installed. */
val supabase: SupabaseClient
    get() = SupabaseProvider.current()
