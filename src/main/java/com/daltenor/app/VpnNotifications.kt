/*
 * Builds the notification channels and the notifications posted on them: an ongoing low-importance
 * one for the running tunnel and an auto-cancelling alert for drops. Both notifications open the
 * main activity through openAppIntent, and createChannels should run before either is posted so
 * that the channel IDs exist on Android 8 and later.
 */
package com.daltenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notification channels and builders for the VPN foreground service
 * and related alerts (dropped connection, etc.).
 */
object VpnNotifications {

    /**
     * Resolved by name through Intent.setClassName in openAppIntent, so this string must match the
     * activity's fully qualified class name.
     */
    private const val MAIN_ACTIVITY = "com.daltenor.app.MainActivity"

    /** Persistent foreground notification while the tunnel is up. */
    const val CHANNEL_ID = "jalvirix_vpn"
    private const val CHANNEL_NAME = "VPN Connection"

    /** Alert channel for unexpected disconnects / failures. */
    const val CHANNEL_ID_DROPPED = "jalvirix_vpn_dropped"
    private const val CHANNEL_NAME_DROPPED = "VPN Disconnected"

    /**
     * Separate IDs keep the ongoing notification and the drop alert from replacing each other,
     * while a re-post with the same ID replaces the earlier one.
     */
    const val NOTIFICATION_ID = 1101
    const val NOTIFICATION_ID_DROPPED = 1102

    fun createChannels(context: Context) {
        // Channels exist only from API 26 on, and older releases ignore channel IDs, so there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Re-creating an existing channel keeps its current importance, so this may run on every
        // startup path.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Keeps the VPN tunnel alive while connected"
                    setShowBadge(false)
                },
        )

        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID_DROPPED, CHANNEL_NAME_DROPPED, NotificationManager.IMPORTANCE_DEFAULT)
                .apply {
                    description = "Alerts when the VPN tunnel drops unexpectedly"
                },
        )
    }

    /**
     * Builds the notification for startForeground but does not post it, and a null intent leaves
     * it without a Disconnect button.
     */
    fun foreground(
        context: Context,
        disconnectPendingIntent: PendingIntent?,
    ): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("VPN tunnel is active")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent(context))
            .apply {
                if (disconnectPendingIntent != null) {
                    // Icon 0 gives an action with no icon.
                    addAction(0, "Disconnect", disconnectPendingIntent)
                }
            }
            .build()

    fun postDropped(
        context: Context,
        text: String = "VPN connection was unexpectedly disconnected",
    ) {
        // Any Exception while posting is logged rather than thrown, and a missing
        // NotificationManager posts nothing without logging.
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.notify(
                    NOTIFICATION_ID_DROPPED,
                    NotificationCompat.Builder(context, CHANNEL_ID_DROPPED)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_ERROR)
                        .setContentIntent(openAppIntent(context))
                        .build(),
                )
        } catch (t: Exception) {
            NativeDebugLogBridge.w(
                "JalviRix",
                "Dropped-VPN notification failed: ${t.message}",
                t,
            )
        }
    }

    fun openAppIntent(context: Context): PendingIntent {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for all callers.
        val pendingIntentFlags =
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getActivity(
            context,
            0,
            Intent().setClassName(context.packageName, MAIN_ACTIVITY).apply {
                // NEW_TASK allows a launch from a non-activity context, and CLEAR_TOP with
                // SINGLE_TOP brings an existing main activity forward instead of stacking a new
                // one.
                this.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            pendingIntentFlags,
        )
    }
}
