/*
 * Checks the VPN notifications against Robolectric's notification manager. It covers the two
 * channels and their importance, the ongoing foreground notification with its optional Disconnect
 * action, and the dropped alert whose tap leads to MainActivity. createChannels runs first in each
 * test so that the channel lookups and the posted alert find their channels.
 */
package com.daltenor.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun foregroundNotificationOnItsChannelWithDisconnect() {
        VpnNotifications.createChannels(app)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(VpnNotifications.CHANNEL_ID).importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(VpnNotifications.CHANNEL_ID_DROPPED).importance)
        // Any PendingIntent will do here; the test only checks that foreground hands it back
        // unchanged on the Disconnect action.
        val disconnect = PendingIntent.getService(app, 1, Intent("disconnect"), PendingIntent.FLAG_IMMUTABLE)
        val n = VpnNotifications.foreground(app, disconnect)
        assertEquals(VpnNotifications.CHANNEL_ID, n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(disconnect, n.actions.single { it.title == "Disconnect" }.actionIntent)
        // With a null intent no action is added; actions may then be null, so it is read as an
        // empty array.
        assertEquals(0, (VpnNotifications.foreground(app, null).actions ?: emptyArray()).size)
    }

    @Test
    fun droppedAlertTapOpensMainActivity() {
        VpnNotifications.createChannels(app)
        VpnNotifications.postDropped(app)
        val n = shadowOf(nm).getNotification(VpnNotifications.NOTIFICATION_ID_DROPPED)
        assertEquals(VpnNotifications.CHANNEL_ID_DROPPED, n.channelId)
        assertEquals("VPN connection was unexpectedly disconnected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sending the content intent starts the activity as a tap would, and resolveActivity then
        // checks that the manifest declares that component.
        n.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(app.packageManager.resolveActivity(started, 0) != null)
    }
}
