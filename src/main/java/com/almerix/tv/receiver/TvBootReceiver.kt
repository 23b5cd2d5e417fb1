/*
 * Launches TvMainActivity on boot, package-replacement, screen-on, unlock, power-connected and TV
 * program-initialisation broadcasts, unless the "tv_autostart_on_boot" preference is false.
 * onReceive runs one straight path: it filters the action, reads the flag from device-protected
 * storage, takes a timed wake lock, then tries three launch routes in turn. The routes are a
 * direct startActivity, a sent PendingIntent plus a full-screen notification, and finally
 * TvWakeService. The routes are not exclusive, so each one runs even when an earlier one
 * succeeded, and each failure is logged or swallowed so the next route still runs.
 */
package com.almerix.tv.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.almerix.tv.R
import com.almerix.tv.TvMainActivity

class TvBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is dropped before any preference or wake-lock work.
        val action = intent.action ?: return
        Log.i("TvBootReceiver", "Received power/boot broadcast action: $action")

        // Only the listed actions fall through to the launch code, and any other action returns
        // here; two entries are plain strings rather than Intent constants.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_REBOOT,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_POWER_CONNECTED,
            "android.media.tv.action.INITIALIZE_PROGRAMS" -> {
                // Proceed with launch logic
            }
            else -> return
        }

        // Check shared preferences for auto-start on boot
        val prefs = try {
            // Device-protected storage is readable before the user unlocks, which matters for
            // ACTION_LOCKED_BOOT_COMPLETED; if creating that context throws, the normal
            // credential-protected preferences are read instead, and those are a separate store
            // with the same file name.
            val deviceContext = context.createDeviceProtectedStorageContext()
            deviceContext.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            context.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
        }
        // A missing key counts as enabled, so auto-launch stays on until something writes false.
        val isAutoStartEnabled = prefs.getBoolean("tv_autostart_on_boot", true)
        
        if (!isAutoStartEnabled) {
            Log.i("TvBootReceiver", "Auto-start is disabled in settings.")
            return
        }

        Log.i("TvBootReceiver", "⚡ Auto-launching SwapnoFlix TV instantly on power/boot trigger: $action")

        // Acquire a wake lock that turns the screen on while the activity is launched
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The safe cast yields null when the power service is unavailable, and the ?. chain then
        // skips the wake lock while the launch continues; ACQUIRE_CAUSES_WAKEUP turns the screen
        // on when the lock is taken, and ON_AFTER_RELEASE keeps it lit briefly after release.
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "SwapnoFlix:TvAutoLaunchWakeLock"
        )
        wakeLock?.let {
            try {
                // Nothing in this method calls release, so the 10000 ms timeout is what frees the
                // lock.
                it.acquire(10000L) // Hold for 10 seconds
            } catch (e: Exception) {
                Log.w("TvBootReceiver", "Failed to acquire WakeLock: ${e.message}")
            }
        }

        // NEW_TASK is needed to start an activity from a receiver's context, and SINGLE_TOP with
        // CLEAR_TOP reuses an existing TvMainActivity instead of stacking a new one; the extras
        // tell the activity it was auto-launched and by which action.
        val mainIntent = Intent(context, TvMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("AUTO_LAUNCHED_ON_BOOT", true)
            putExtra("BOOT_TRIGGER_ACTION", action)
        }

        // First attempt: direct startActivity
        try {
            // Success here does not skip the fallback below, so the same intent is launched again
            // through the PendingIntent.
            context.startActivity(mainIntent)
            Log.i("TvBootReceiver", "context.startActivity executed successfully")
        } catch (e: Exception) {
            Log.w("TvBootReceiver", "Direct startActivity threw exception: ${e.message}, executing fallback...")
        }

        // Fallback: send the PendingIntent and post a full-screen notification
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channelId = "tv_boot_autolaunch_channel"

            // Notification channels exist only from API 26; creating a channel whose id already
            // exists keeps the existing channel, so this can run on every broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                val channel = NotificationChannel(
                    channelId,
                    "TV Instant Auto-Start",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Instant TV screen startup channel"
                    setSound(null, null) // Quiet
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(channel)
            }

            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later;
            // FLAG_UPDATE_CURRENT refreshes the stored extras, so BOOT_TRIGGER_ACTION under
            // request code 999 reflects the latest action.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            
            val fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                999,
                mainIntent,
                flags
            )

            // Send the pending intent directly; failures are ignored
            try {
                // A failed send is dropped silently so that the notification is still posted.
                fullScreenPendingIntent.send()
            } catch (ePending: Exception) {
            }

            // Also post a Full Screen Notification
            if (notificationManager != null) {
                // The full-screen intent, combined with the high-importance channel, the alarm
                // category and max priority, asks the system to open the activity directly rather
                // than only show a heads-up; auto-cancel removes the notification once it is
                // tapped.
                val fullScreenNotification = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.app_logo)
                    .setContentTitle("SwapnoFlix TV")
                    .setContentText("Starting SwapnoFlix TV...")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setAutoCancel(true)
                    .build()

                // Id 999 is reused on every broadcast, so a later post replaces the earlier
                // notification instead of adding another.
                notificationManager.notify(999, fullScreenNotification)
            }
        } catch (e: Exception) {
            Log.e("TvBootReceiver", "Error setting up FullScreenIntent notification", e)
        }
        
        // Start the background TV service as well
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground promptly, which TvWakeService does in onCreate.
            val serviceIntent = Intent(context, TvWakeService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (serviceErr: Exception) {
            Log.w("TvBootReceiver", "Could not start TvWakeService: ${serviceErr.message}")
        }
    }
}
