package com.example.data

import android.content.Context
import android.util.Log

/**
 * STAND-IN: Firebase is not served here (no Firebase library in the build), so this is a plain
 * stand-in for the app's Firebase setup. initialize() only logs that it was called; nothing
 * is sent anywhere.
 */
object FirebaseManager {
    fun initialize(context: Context) {
        Log.i("FirebaseManager", "Firebase stand-in initialized for ${context.packageName}")
    }
}
