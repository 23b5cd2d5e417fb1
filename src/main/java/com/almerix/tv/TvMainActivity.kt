package com.almerix.tv

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.data.FirebaseManager
import com.example.data.StreamingViewModel
import com.example.data.TvDeviceLinkManager
import com.example.data.WatchContextProvider
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.receiver.TvWakeService

class TvMainActivity : ComponentActivity() {
    private lateinit var viewModel: StreamingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording of the window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Initialize Firebase; failures are ignored.
        try {
            FirebaseManager.initialize(applicationContext)
        } catch (e: Exception) {}

        // Dismiss notification 999 once the TV UI comes to the foreground.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.cancel(999)
        } catch (e: Exception) {}

        // Start TV Wake Service
        try {
            val wakeIntent = Intent(this, TvWakeService::class.java)
            // From API 26 a service started from the app must be a foreground service, so it has
            // to call startForeground soon after starting or the system stops it. Older versions
            // use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(wakeIntent)
            } else {
                startService(wakeIntent)
            }
        } catch (e: Exception) {
            android.util.Log.w("TvMainActivity", "Failed to start TvWakeService: ${e.message}")
        }

        // Start local TV Device Link server for network pairing
        try {
            // Each step above and below sits in its own try, so a failure here never stops the UI
            // from being set up.
            TvDeviceLinkManager.startTvServer(applicationContext)
        } catch (e: Exception) {
            android.util.Log.e("TvMainActivity", "Failed to start TV Link server", e)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This property exists only from API 26, so older devices keep the default focus
            // highlight.
            window.decorView.defaultFocusHighlightEnabled = false
        }

        // Scoped to this activity, so the same instance survives a configuration change and keeps
        // the theme flow.
        viewModel = androidx.lifecycle.ViewModelProvider(this)[StreamingViewModel::class.java]

        setContent {
            // Observe the ViewModel's TV theme and push it into the token store.
            val tvTheme by viewModel.tvTheme.collectAsState()
            // Keyed on tvTheme, so the token store is updated only when the theme value changes,
            // not on every recomposition.
            androidx.compose.runtime.LaunchedEffect(tvTheme) { TvTokens.setTheme(tvTheme) }
            MaterialTheme(
                colorScheme = if (TvTokens.isLight) lightColorScheme(
                    primary = TvTokens.PrimaryRed,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFFFEE2E2),
                    onPrimaryContainer = TvTokens.PrimaryRed,
                    secondary = TvTokens.PrimaryRed,
                    onSecondary = Color.White,
                    background = TvTokens.Background,
                    onBackground = TvTokens.TextPrimary,
                    surface = TvTokens.Surface,
                    onSurface = TvTokens.TextPrimary,
                    surfaceVariant = TvTokens.SurfaceVariant,
                    onSurfaceVariant = TvTokens.TextSecondary,
                    outline = TvTokens.BorderSubtle
                ) else darkColorScheme(
                    primary = TvTokens.PrimaryRed,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFF262A38),
                    onPrimaryContainer = Color.White,
                    secondary = TvTokens.PrimaryRed,
                    onSecondary = Color.White,
                    background = TvTokens.Background,
                    onBackground = Color.White,
                    surface = TvTokens.Surface,
                    onSurface = Color.White,
                    surfaceVariant = TvTokens.SurfaceVariant,
                    onSurfaceVariant = Color(0xFFCCCCCC),
                    outline = Color(0x33FFFFFF)
                )
            ) {
                WatchContextProvider(viewModel) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = TvTokens.Background
                    ) {
                        TvAppShell(
                            viewModel = viewModel,
                            onExit = { finish() }
                        )
                    }
                }
            }
        }
    }

    /**
     * onDestroy also runs when the activity is recreated, and the next onCreate starts the server
     * again.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Errors are dropped so that teardown always completes.
        try {
            TvDeviceLinkManager.stopTvServer()
        } catch (e: Exception) {}
    }
}
