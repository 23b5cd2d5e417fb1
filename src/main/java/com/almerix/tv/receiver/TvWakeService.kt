/*
 * A sticky foreground service keeps a runtime-registered receiver alive, so screen-on, unlock and
 * power-connected broadcasts relaunch TvMainActivity while the service runs. onCreate posts the
 * ongoing notification through startForeground and then registers the receiver; onDestroy
 * unregisters it and clears the field. The receiver repeats the boot receiver's preference check
 * and launch intent, but makes only a direct startActivity attempt. ACTION_SCREEN_ON is delivered
 * only to receivers registered at runtime, so this service is the route by which that action
 * reaches the app.
 */
package com.almerix.tv.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.almerix.tv.R
import com.almerix.tv.TvMainActivity

class TvWakeService : Service() {
    private val TAG = "TvWakeService"
    private val CHANNEL_ID = "tv_wake_service_channel"
    /**
     * This id differs from the 999 used by the boot receiver, so the two notifications never
     * replace each other.
     */
    private val NOTIF_ID = 998
    /**
     * Holds the registered receiver so that onDestroy can unregister it; a non-null value means
     * registration has already happened.
     */
    private var screenReceiver: BroadcastReceiver? = null

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The foreground notification is posted before the receiver is registered, because a
        // service started through startForegroundService must call startForeground within a few
        // seconds or the system stops it.
        Log.i(TAG, "TvWakeService created. Registering standby & screen wakeup receiver...")

        // Call startForeground immediately
        startForegroundNotification()

        // Register screen ON / USER PRESENT / POWER CONNECTED broadcasts to launch app on screen wake!
        registerScreenWakeReceiver()
    }

    private fun startForegroundNotification() {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // IMPORTANCE_MIN with no badge and no sound keeps the required ongoing notification as
            // unobtrusive as the channel allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "SwapnoFlix TV Background Engine",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "Keeps TV link and auto-launch active"
                    setShowBadge(false)
                    setSound(null, null)
                }
                notificationManager.createNotificationChannel(channel)
            }

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle("SwapnoFlix TV")
                .setContentText("Auto-Launch Engine Active")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build()

            // Any exception from here, such as a foreground-start restriction, is only logged.
            startForeground(NOTIF_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start foreground notification: ${e.message}")
        }
    }

    private fun registerScreenWakeReceiver() {
        // Guards against registering a second receiver while the field is already set.
        if (screenReceiver != null) return

        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action ?: return
                Log.i(TAG, "Screen / Standby broadcast received: $action")

                // Only these three actions lead to a launch, and any other action is ignored.
                when (action) {
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT,
                    Intent.ACTION_POWER_CONNECTED -> {
                        // Check if auto start on boot is enabled
                        val prefs = try {
                            // The flag is read again on every broadcast, so toggling the setting
                            // takes effect without restarting the service; the fallback to
                            // credential storage matches the boot receiver.
                            val deviceContext = context.createDeviceProtectedStorageContext()
                            deviceContext.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
                        } catch (e: Exception) {
                            context.getSharedPreferences("swapnoflix_prefs", Context.MODE_PRIVATE)
                        }
                        val isAutoStartEnabled = prefs.getBoolean("tv_autostart_on_boot", true)

                        if (isAutoStartEnabled) {
                            // Launch TvMainActivity instantly on screen wakeup!
                            Log.i(TAG, "Screen turned on / power connected, launching TvMainActivity instantly...")
                            // These are the same flags and extras as the boot receiver's launch,
                            // so BOOT_TRIGGER_ACTION carries the screen or power action even
                            // though no boot happened.
                            val mainIntent = Intent(context, TvMainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                putExtra("AUTO_LAUNCHED_ON_BOOT", true)
                                putExtra("BOOT_TRIGGER_ACTION", action)
                            }
                            try {
                                // There is no PendingIntent or full-screen fallback here, so a
                                // failed launch is only logged.
                                context.startActivity(mainIntent)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to launch TvMainActivity on screen wake", e)
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_POWER_CONNECTED)
        }
        // The receiver is registered on the service's context and stays active until onDestroy
        // unregisters it.
        registerReceiver(screenReceiver, filter)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * registers the receiver again, and the start intent itself is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        screenReceiver?.let {
            try {
                // An exception, such as the one thrown for a receiver that is not registered, is
                // swallowed; the field is cleared either way, so a later registration starts
                // fresh.
                unregisterReceiver(it)
            } catch (e: Exception) { }
            screenReceiver = null
        }
    }
}
