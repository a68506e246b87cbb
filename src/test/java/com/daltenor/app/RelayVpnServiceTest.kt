/*
 * Drives RelayVpnService through a real core host in Robolectric. A connect over the host yields
 * the epoch and generation that a start intent must carry, and the service then builds a tunnel
 * that TunShadow counts. Each test starts from a fresh process with VPN consent granted and ends
 * with a disconnect. Work finishes on the main looper and on the startup I/O thread, so checks
 * wait with until, await or drainIo instead of asserting at once. The tests cover start fencing,
 * controller and notification stops, revoke, always-on and sticky restarts, and the dropped alert
 * posted when a restore cannot happen.
 */
package com.daltenor.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import org.robolectric.RuntimeEnvironment
import com.daltenor.app.ProcessReset.await
import com.daltenor.app.ProcessReset.until
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.vpnproc.SessionSnapshot
import com.jalvirix.app.RustCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AppTestRunner::class)
@Config(shadows = [TunShadow::class])
class RelayVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use looks the host up again; a plain field would be set at
     * construction, before freshProcess clears the hub in setUp.
     */
    private val host get() = CoreHostHub.get(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        // Process-wide objects and TunShadow's static counter outlive earlier tests, so both are
        // reset before anything is built.
        ProcessReset.freshProcess()
        TunShadow.established = 0
        // The user has granted VPN consent (Robolectric's default is not granted).
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        // Disconnects whatever the test left connected, so the next test does not find an active
        // session.
        call("disconnect", JSONObject())
    }

    private fun call(method: String, args: JSONObject, payload: ByteArray? = null): JSONObject {
        var reply: JSONObject? = null
        // The reply comes through the callback, possibly after looper work, so await idles the
        // main looper until it is set or 5 s pass.
        host.call(method, args, payload, true) { reply = it }
        return await(what = method) { reply }
    }

    /** A real connect through the host; answers the epoch and generation the service must own. */
    private fun connect(): Pair<Long, Long> {
        // An empty config inside the payload is enough for the host to accept the connect.
        val reply = call("connect", JSONObject(), """{"config":"{}"}""".toByteArray())
        // The whole reply is the assertion message, so a failed connect shows its code and
        // details.
        assertEquals(reply.toString(), "OK", reply.optString("code"))
        return reply.getLong("epoch") to reply.getLong("generation")
    }

    private fun state() = host.fetchStatus(false)!!.optString("state")

    private fun intent(action: String?, epoch: Long = 0, generation: Long = 0) =
        Intent(app, RelayVpnService::class.java).setAction(action)
            .putExtra(RelayVpnService.EXTRA_CORE_EPOCH, epoch)
            .putExtra(RelayVpnService.EXTRA_CORE_GENERATION, generation)

    /** Android creates the service; the core host is prepared before commands are handled. */
    private fun service(): ServiceController<RelayVpnService> {
        // create() returns before the core host is prepared; waiting on the private serviceReady
        // field makes later commands reach a prepared service.
        val controller = Robolectric.buildService(RelayVpnService::class.java).create()
        until(what = "service ready") { org.robolectric.util.ReflectionHelpers.getField<Boolean>(controller.get(), "serviceReady") }
        return controller
    }

    private fun ServiceController<RelayVpnService>.send(intent: Intent?, id: Int = 1): Int {
        // onStartCommand is called directly, and the main looper then runs so that work the
        // command posted is done before the caller asserts. The returned stickiness is passed
        // back.
        val result = get().onStartCommand(intent, 0, id)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        return result
    }

    private fun droppedText(): String? = notifications.getNotification(VpnNotifications.NOTIFICATION_ID_DROPPED)
        ?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()

    /** Lets every task queued on the startup I/O thread before now finish. */
    private fun drainIo() {
        var done = false
        VpnProcessStartup.submitIo { done = true }
        until(what = "io drained") { done }
        // This final idle runs any main-looper work that those I/O tasks posted, such as a
        // notification.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    /** The ACTION_STOP the controller sent through the application, delivered as Android would. */
    private fun controllerStop(): Intent {
        var next: Intent? = null
        until(what = "controller stop") {
            // Pulls started services in order and keeps the first ACTION_STOP; any other started
            // service met before it is consumed and dropped.
            next = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == RelayVpnService.ACTION_STOP }
            next != null
        }
        return next!!
    }

    @Test
    fun actionStartBringsTheTunnelUpAndShowsTheForegroundNotification() {
        val (epoch, generation) = connect()
        val svc = service()
        // The start carries the epoch and generation that the connect returned, which is what lets
        // this instance take the session.
        svc.send(intent(RelayVpnService.ACTION_START, epoch, generation))
        assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
        assertTrue(RelayVpnService.isVpnRunning())
        // TunShadow counts established interfaces, so 1 means exactly one tunnel build.
        assertEquals(1, TunShadow.established)
        // The core reports connected asynchronously, hence until rather than a plain assert.
        until(what = "connected") { state() == "connected" }
    }

    @Test
    fun startsAndStopsAreFencedByEpochAndGeneration() {
        val (epoch, g1) = connect()
        val svc = service()
        svc.send(intent(RelayVpnService.ACTION_START, epoch, g1))
        // The same generation again: ignored, the tunnel is not rebuilt.
        assertEquals(android.app.Service.START_STICKY, svc.send(intent(RelayVpnService.ACTION_START, epoch, g1)))
        assertEquals(1, TunShadow.established)
        // A newer generation replaces the data plane and keeps the service in the foreground.
        val (_, g2) = connect()
        // The second connect's epoch is dropped and the first one is sent with g2, which works
        // because the reconnect kept the epoch.
        assertTrue(g2 > g1)
        svc.send(intent(RelayVpnService.ACTION_START, epoch, g2))
        // The tunnel is replaced, not stopped: it is built a second time and the service keeps
        // running.
        assertEquals(2, TunShadow.established)
        assertTrue(RelayVpnService.isVpnRunning())
        // The host's status must report g2 itself, not just a connected state.
        until(what = "connected g2") { state() == "connected" && host.fetchStatus(false)!!.getLong("generation") == g2 }
        // The older generation and another epoch are rejected and leave the running tunnel alone.
        svc.send(intent(RelayVpnService.ACTION_START, epoch, g1))
        // This is the current g2 but with epoch + 1: a matching generation alone is not accepted.
        svc.send(intent(RelayVpnService.ACTION_START, epoch + 1, g2))
        assertEquals(2, TunShadow.established)
        // A stop for the older generation is ignored.
        svc.send(intent(RelayVpnService.ACTION_STOP, epoch, g1))
        assertTrue(RelayVpnService.isVpnRunning())
        assertFalse(shadowOf(svc.get()).isStoppedBySelf)
        // A second service instance owning nothing: a stale start leaves foreground and stops.
        val idle = service()
        // The owning service answered START_STICKY to a duplicate start, but this instance owns
        // nothing, so it answers START_NOT_STICKY and stops itself and its foreground state.
        assertEquals(android.app.Service.START_NOT_STICKY, idle.send(intent(RelayVpnService.ACTION_START, epoch, g1)))
        assertTrue(shadowOf(idle.get()).isStoppedBySelf)
        assertTrue(shadowOf(idle.get()).isForegroundStopped)
    }

    @Test
    fun controllerStopEndsTheTunnelWithoutTheDroppedAlert() {
        val (epoch, generation) = connect()
        val svc = service()
        svc.send(intent(RelayVpnService.ACTION_START, epoch, generation))
        // The disconnect goes to the host, not to the service; the controller then sends
        // ACTION_STOP through the application, where controllerStop picks it up.
        assertEquals("OK", call("disconnect", JSONObject()).optString("code"))
        val stop = controllerStop()
        // The stop carries the epoch of the session it ends, so the epoch fencing lets it through.
        assertEquals(epoch, stop.getLongExtra(RelayVpnService.EXTRA_CORE_EPOCH, 0))
        svc.send(stop)
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        // The dropped alert would be posted after I/O work, so the queue is drained before
        // checking that none appeared.
        drainIo()
        assertNull(droppedText())
    }

    @Test
    fun notificationDisconnectGoesThroughTheController() {
        val (epoch, generation) = connect()
        val svc = service()
        svc.send(intent(RelayVpnService.ACTION_START, epoch, generation))
        val action = shadowOf(svc.get()).lastForegroundNotification.actions.single { it.title == "Disconnect" }
        // The intent saved behind the action's PendingIntent targets RelayVpnService itself, so it
        // can be sent straight to onStartCommand.
        val disconnect = shadowOf(action.actionIntent).savedIntent
        assertEquals(RelayVpnService::class.java.name, disconnect.component!!.className)
        // With the tunnel up the service stays until the controller's stop arrives.
        assertEquals(android.app.Service.START_STICKY, svc.send(disconnect))
        // The service hands the disconnect to the host, which records notification as the reason
        // in last_stop.
        until(what = "stopped by notification") {
            host.fetchStatus(false)!!.optJSONObject("last_stop")?.optString("reason") == "notification"
        }
        // The tunnel ends once the controller's ACTION_STOP arrives, as with the in-app
        // disconnect.
        svc.send(controllerStop())
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        // With no tunnel the Disconnect action finishes the start and the service stops.
        val idle = service()
        assertEquals(android.app.Service.START_NOT_STICKY, idle.send(disconnect))
        assertTrue(shadowOf(idle.get()).isStoppedBySelf)
    }

    @Test
    fun revokeStopsTunnelAndCoreAndClearsTheSnapshot() {
        val (epoch, generation) = connect()
        val svc = service()
        svc.send(intent(RelayVpnService.ACTION_START, epoch, generation))
        // Waits for the snapshot written after the start, so that the revoke has something to
        // clear.
        until(what = "snapshot saved") { SessionSnapshotStore.exists(app) }
        // onRevoke is invoked directly, as the system would when it revokes the VPN.
        svc.get().onRevoke()
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        // The revoke reaches the core asynchronously: the host must report idle and RustCore must
        // have stopped.
        until(what = "core stopped") { state() == "idle" && !RustCore.isRunning() }
        assertFalse(SessionSnapshotStore.exists(app))
        // A revoke that arrives before the core host is ready is applied once it is.
        val early = Robolectric.buildService(RelayVpnService::class.java).create()
        early.get().onRevoke()
        until(what = "deferred revoke") { shadowOf(early.get()).isStoppedBySelf }
    }

    @Test
    fun alwaysOnRestoresEvenAUserStoppedSession() {
        // userStopped = true blocks a sticky restart, as the next test shows, yet an always-on
        // start restores the session anyway.
        SessionSnapshotStore.save(app, SessionSnapshot("{}", null, null, System.currentTimeMillis(), null, userStopped = true))
        val svc = service()
        // An intent with SERVICE_INTERFACE as its action and no epoch or generation is treated as
        // an always-on start, as the start source checked below confirms.
        svc.send(Intent(VpnService.SERVICE_INTERFACE))
        until(what = "restored tunnel") { RelayVpnService.isVpnRunning() }
        assertEquals(1, TunShadow.established)
        until(what = "connected") { state() == "connected" }
        assertEquals("always_on", host.fetchStatus(false)!!.optString("service_start_source"))
    }

    @Test
    fun headlessStartsThatCannotRestore() {
        // Sticky restart of a user-stopped session: nothing is restored and nothing is posted.
        SessionSnapshotStore.save(app, SessionSnapshot("{}", null, null, System.currentTimeMillis(), null, userStopped = true))
        val sticky = service()
        // A null intent is what Android delivers on a sticky restart.
        sticky.send(null)
        until(what = "sticky stop") { shadowOf(sticky.get()).isStoppedBySelf }
        drainIo()
        assertNull(droppedText())
        // No tunnel was built: the user-stopped mark is honoured on this path.
        assertEquals(0, TunShadow.established)

        // Always-on with no saved session tells the user to open the app.
        SessionSnapshotStore.clear(app)
        val empty = service()
        empty.send(Intent(VpnService.SERVICE_INTERFACE))
        until(what = "always-on stop") { shadowOf(empty.get()).isStoppedBySelf }
        drainIo()
        assertEquals("Open the app to connect VPN", droppedText())
        // Clears the alert so that the next case's droppedText reads a fresh post.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()

        // Missing consent posts the dropped alert.
        SessionSnapshotStore.save(app, SessionSnapshot("{}", null, null, System.currentTimeMillis(), null))
        // A non-null prepare result means consent is missing; it is reset after this case so that
        // the refused-restore case gets past consent.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val noConsent = service()
        noConsent.send(null)
        until(what = "consent stop") { shadowOf(noConsent.get()).isStoppedBySelf }
        drainIo()
        assertEquals("VPN connection was unexpectedly disconnected", droppedText())
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ShadowVpnService.setPrepareResult(null)

        // A restore the controller refuses (a session is already active) posts it too.
        connect()
        val refused = service()
        refused.send(null)
        until(what = "refused stop") { shadowOf(refused.get()).isStoppedBySelf }
        drainIo()
        assertEquals("VPN connection was unexpectedly disconnected", droppedText())
        // Still 0: none of the four headless starts in this test built a tunnel.
        assertEquals(0, TunShadow.established)
    }
}
