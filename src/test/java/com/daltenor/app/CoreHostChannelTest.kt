/*
 * Drives the core host method channel end to end through DartSide, which sets up a MainActivity
 * under Robolectric and sends method calls on the channel, then checks each reply map's code and
 * other keys. Before each test, process state is reset, the mode manager is re-initialised, VPN
 * consent is marked as held and no debugger is reported. After each test, a disconnect leaves the
 * engine stopped, since the engine outlives a single test. Asynchronous effects are awaited with
 * settle: service starts, status changes, events sent to Dart and sentinel writes. The tests cover
 * connect and disconnect fenced by epoch and generation, consent, queries, flow acknowledgements,
 * latency probes, debug logging, bundle operations and mode persistence.
 */
package com.daltenor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Debug
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.vpnproc.LastStopFile
import java.io.File
import java.net.ServerSocket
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The device's part: whether a debugger is attached. */
@Implements(Debug::class)
class ShadowAttachableDebug {
    /**
     * Static, so the shadowed static Debug method and the tests read and write one shared flag;
     * freshProcess sets it back to false before every test.
     */
    companion object {
        @JvmStatic var attached = false

        /**
         * Robolectric routes Debug.isDebuggerConnected here, so the code under test sees whatever
         * attached holds.
         */
        @JvmStatic @Implementation
        fun isDebuggerConnected(): Boolean = attached
    }
}

/**
 * AppTestRunner keeps RustCore uninstrumented so its native library really loads, and the listed
 * shadows replace the classes they implement for every test in this class.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [TunShadow::class, ShadowAttachableDebug::class])
class CoreHostChannelTest {
    /**
     * A getter, so each access returns the application Robolectric created for the test now
     * running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in freshProcess, so each test gets its own activity and its own empty events list.
     */
    private lateinit var dart: DartSide

    @Before
    fun freshProcess() {
        // Runs before the mode manager and the activity are built, so both start from the state it
        // resets.
        ProcessReset.freshProcess()
        // The mode manager too keeps the first test's files dir unless initialised again.
        ReflectionHelpers.setStaticField(CoreHostModeManager::class.java, "initialized", false)
        // Re-initialising against this test's application points the mode manager at the current
        // files dir, where the mode test later reads core_host_mode.json.
        CoreHostModeManager.initialize(app)
        // A null prepare result means consent is already held, so connect starts the service
        // directly; the consent test overrides this with a consent intent.
        ShadowVpnService.setPrepareResult(null)
        ShadowAttachableDebug.attached = false
        // Built last, after every reset, because constructing it creates and sets up MainActivity
        // at once.
        dart = DartSide()
    }

    /**
     * The reply is ignored, so this also passes for tests that already stopped the session or
     * never connected.
     */
    @After
    fun stopEngine() {
        // The native stand-in lives as long as the JVM: leave it stopped for the next test.
        dart.core("disconnect")
    }

    /**
     * Calls cachedStatus directly on the channel rather than through core, and casts its success
     * value to a map; state, vpn_established, ui_foreground, epoch and generation are read from
     * it.
     */
    private fun status(): Map<String, Any?> = dart.call(CoreHostChannel.CHANNEL, "cachedStatus").value as Map<String, Any?>

    /**
     * Polls condition and idles the main looper between checks so posted work can run; after ten
     * seconds it fails with the name of what was awaited, the current status and the last 40 debug
     * log lines.
     */
    private fun settle(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: ${status()} ${NativeDebugLogBridge.tail(40)}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * The config is wrapped as {"config": config} and sent as bytes under payload; for example,
     * the default becomes {"config":"{\"outbounds\":[]}"}.
     */
    private fun connect(config: String = """{"outbounds":[]}"""): Map<String, Any?> =
        dart.core("connect", mapOf("payload" to JSONObject().put("config", config).toString().toByteArray()))

    /**
     * The codes seen in these tests are OK, INVALID_ARGUMENT, STALE and UNSUPPORTED.
     */
    private fun code(reply: Map<String, Any?>) = reply["code"]

    @Test
    fun connectBringsTheTunUpAndDisconnectTakesItDown() {
        // A connect without a payload is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(dart.core("connect")))

        // A distinct config, so the snapshot check below can tell it from the default one.
        val config = """{"outbounds":[{"tag":"proxy"}]}"""
        val connected = connect(config)
        assertEquals("OK", code(connected))
        // The epoch and generation from this reply form the fence that later disconnect calls must
        // match.
        val epoch = (connected["epoch"] as Number).toLong()
        val generation = (connected["generation"] as Number).toLong()
        // Zero is never current, as the coordinator test shows, so a positive generation proves a
        // session began.
        assertTrue(generation > 0)

        // Consent is held, so the channel starts the VPN service for this epoch and generation.
        ShadowLooper.idleMainLooper()
        // The start intent carries the fence, which ties the service to this session.
        val start = shadowOf(app).nextStartedService
        assertEquals(RelayVpnService::class.java.name, start.component!!.className)
        assertEquals(RelayVpnService.ACTION_START, start.action)
        assertEquals(epoch, start.getLongExtra(RelayVpnService.EXTRA_CORE_EPOCH, 0))
        assertEquals(generation, start.getLongExtra(RelayVpnService.EXTRA_CORE_GENERATION, 0))

        // Robolectric only records started services, so the test builds the service from the
        // captured intent and delivers it with start id 1.
        val service = Robolectric.buildService(RelayVpnService::class.java, start).create().startCommand(0, 1)
        settle("connected") { status()["state"] == "connected" }
        assertEquals(true, status()["vpn_established"])
        assertTrue(RelayVpnService.isVpnRunning())
        // The snapshot is written asynchronously, so it is awaited before its stored config is
        // compared with the one sent.
        settle("snapshot") { SessionSnapshotStore.load(app) != null }
        assertEquals(config, SessionSnapshotStore.load(app)!!.configJson)
        // The host's status events reach Dart.
        settle("connected event") {
            // DartSide's handler collects these events; only a status event whose state is
            // connected satisfies the wait.
            dart.events.any { (method, args) -> method == CoreHostChannel.EVENT_METHOD && (args as Map<*, *>)["state"] == "connected" }
        }

        // sentinel.update lands in the live session's sentinel.
        assertEquals("OK", code(dart.core("sentinel.update", mapOf("update" to mapOf("screen" to "home")))))
        // The UI role's sentinel file under filesDir is where the update's screen value ends up,
        // under runtime_context.
        val sentinel = File(app.filesDir, NativeSignalWatchdog.sentinelName(ProcessRole.UI))
        settle("sentinel update") {
            SentinelFileUpdates.read(sentinel)?.optJSONObject("runtime_context")?.optString("screen") == "home"
        }

        // A disconnect carrying an epoch one past the live one is answered STALE and leaves the
        // session connected.
        assertEquals("STALE", code(dart.core("disconnect", mapOf("epoch" to epoch + 1))))
        assertEquals("connected", status()["state"])

        // With the matching fence and user_stopped true, the channel stops the session and queues
        // an ACTION_STOP intent for the service.
        val stop = dart.core("disconnect", mapOf("epoch" to epoch, "generation" to generation, "user_stopped" to true))
        assertEquals("OK", code(stop))
        assertEquals(true, stop["stopped"])
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(RelayVpnService.ACTION_STOP, stopIntent.action)
        // The stop intent is delivered by hand with start id 2, after which the service stops
        // itself and reports the VPN down.
        service.withIntent(stopIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(RelayVpnService.isVpnRunning())
        assertEquals("idle", status()["state"])
        // The last-stop file records user as the reason.
        assertEquals("user", LastStopFile.read(File(app.filesDir, LastStopFile.NAME))!!.getString("reason"))
        // A user stop keeps the session, marked as stopped by the user.
        assertEquals(true, SessionSnapshotStore.load(app)!!.userStopped)
    }

    @Test
    fun connectAsksForConsentFirstWhenNotHeld() {
        // A non-null prepare result stands for a consent intent, so connect must ask for consent
        // instead of starting the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val connected = connect()
        assertEquals("OK", code(connected))
        ShadowLooper.idleMainLooper()
        // consent_pending reaches Dart as a host-to-Dart method call whose arguments carry code
        // OK.
        settle("consent_pending") { dart.events.any { it.first == "consent_pending" } }
        assertEquals("OK", (dart.events.first { it.first == "consent_pending" }.second as Map<*, *>)["code"])
        // The consent activity is launched for result from MainActivity with the channel's own
        // request code.
        val asked = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(CoreHostChannel.REQUEST_VPN_CONSENT, asked.requestCode)
        // Nothing may start the service while consent is still pending.
        assertNull("no service before consent", shadowOf(app).peekNextStartedService())

        // Consent now counts as held, and feeding RESULT_OK back to the activity lets the channel
        // carry on with the deferred start.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(dart.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle("consent_result") { dart.events.any { it.first == "consent_result" } }
        assertEquals("OK", (dart.events.first { it.first == "consent_result" }.second as Map<*, *>)["code"])
        val start = shadowOf(app).nextStartedService
        assertEquals(RelayVpnService.ACTION_START, start.action)
        // The deferred start still carries the generation from the original connect reply.
        assertEquals(connected["generation"], start.getLongExtra(RelayVpnService.EXTRA_CORE_GENERATION, 0))
    }

    @Test
    fun queriesAndUiSignalsAnswerThroughTheChannel() {
        // Each of these queries answers OK with a value key, even though no session has been
        // connected in this test.
        for (query in listOf("query.last_error", "query.runtime_status", "query.capabilities", "query.hydra_status", "query.egress_traffic")) {
            val reply = dart.core(query)
            assertEquals(query, "OK", code(reply))
            assertTrue(query, reply.containsKey("value"))
        }
        assertNotNull(dart.core("query.capabilities")["value"])
        // Traffic speed answers with upload and download as doubles, both 0.0 here.
        val speed = dart.core("query.traffic_speed")
        assertEquals(listOf("OK", 0.0, 0.0), listOf(code(speed), speed["upload"], speed["download"]))
        // An unknown query name is answered UNSUPPORTED, not as an error.
        assertEquals("UNSUPPORTED", code(dart.core("query.no_such_thing")))

        // ui.foreground answers at once, but the cached status changes later, so each value is
        // awaited with settle.
        assertEquals("OK", code(dart.core("ui.foreground", mapOf("foreground" to false))))
        settle("ui_foreground false") { status()["ui_foreground"] == false }
        dart.core("ui.foreground", mapOf("foreground" to true))
        settle("ui_foreground true") { status()["ui_foreground"] == true }

        // The cached status already holds an epoch before any connect.
        val epoch = (status()["epoch"] as Number).toLong()
        // engine_ready.ack needs both epoch and generation, so epoch alone is INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(dart.core("engine_ready.ack", mapOf("epoch" to epoch))))
        // A UI connect raises no engine_ready, so there is nothing to acknowledge.
        val ack = dart.core("engine_ready.ack", mapOf("epoch" to epoch, "generation" to 1L))
        // With a full fence but nothing to acknowledge, the call still answers OK with acked
        // false.
        assertEquals(listOf("OK", false), listOf(code(ack), ack["acked"]))
    }

    @Test
    fun flowQueriesCheckTheirFenceAndKeys() {
        // recent_flows needs only a limit, with no fence.
        assertEquals("OK", code(dart.core("query.recent_flows", mapOf("limit" to 10))))
        val epoch = (status()["epoch"] as Number).toLong()
        val generation = (status()["generation"] as Number).toLong()
        // The fence is taken from the current status, so it matches the live epoch and generation.
        val fence = mapOf("epoch" to epoch, "generation" to generation)

        // A fence without generation is invalid rather than stale.
        assertEquals("INVALID_ARGUMENT", code(dart.core("query.pending_flows", mapOf("epoch" to epoch))))
        // A stale value in either part of the fence is enough to answer STALE.
        assertEquals("STALE", code(dart.core("query.pending_flows", fence + ("epoch" to epoch + 1))))
        assertEquals("STALE", code(dart.core("query.pending_flows", fence + ("generation" to generation + 1))))
        // A limit of 0 is rejected, while 10 is accepted below.
        assertEquals("INVALID_ARGUMENT", code(dart.core("query.pending_flows", fence + ("limit" to 0))))
        val pending = dart.core("query.pending_flows", fence + ("limit" to 10))
        assertEquals("OK", code(pending))
        assertNotNull(pending["value"])

        // The valid key has a 32-character hex flow_id and record_revision 1; each bad case below
        // changes one field from it.
        val key = mapOf("flow_id" to "0123456789abcdef0123456789ABCDEF", "record_revision" to 1L)
        val ack = "command.acknowledge_uploaded_flows"
        // An empty key list is rejected.
        assertEquals("INVALID_ARGUMENT", code(dart.core(ack, fence + ("keys" to emptyList<Any>()))))
        assertEquals("INVALID_ARGUMENT", code(dart.core(ack, fence + ("keys" to listOf(key + ("flow_id" to "xyz"))))))
        assertEquals("INVALID_ARGUMENT", code(dart.core(ack, fence + ("keys" to listOf(key + ("record_revision" to 0L))))))
        // These two flow_ids differ only in letter case, and the list is refused, so they count as
        // a duplicate.
        assertEquals("INVALID_ARGUMENT", code(dart.core(ack, fence + ("keys" to listOf(key, key + ("flow_id" to "0123456789ABCDEF0123456789abcdef"))))))
        // Even with valid keys, a stale epoch answers STALE.
        assertEquals("STALE", code(dart.core(ack, fence + ("epoch" to epoch + 1) + ("keys" to listOf(key)))))
        val acked = dart.core(ack, fence + ("keys" to listOf(key)))
        // requested echoes the number of keys sent, here 1.
        assertEquals(listOf("OK", 1), listOf(code(acked), acked["requested"]))
    }

    @Test
    fun latencyProbesConnectToTheGivenHostOrAskTheCore() {
        // Listens on an ephemeral loopback port with a backlog of 1 so the probe has something
        // real to connect to; use closes the socket afterwards.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { server ->
            val target = mapOf("host" to "127.0.0.1", "port" to server.localPort, "timeout_ms" to 2000)
            val plain = dart.core("probe.latency", target)
            assertEquals("OK", code(plain))
            // The plain probe answers a numeric string that is not below zero.
            assertTrue(plain.toString(), (plain["value"] as String).toLong() >= 0)
            // The extended probe answers a JSON string whose ok field is true for the reachable
            // port.
            val ex = JSONObject(dart.core("probe.latency_ex", target)["value"] as String)
            assertEquals(true, ex.getBoolean("ok"))
        }
        // With no host, port or outbound at all, the probe answers -1.
        assertEquals("-1", dart.core("probe.latency")["value"])
        // With outbound_json instead of a host, the probe goes through the core, and the answer
        // only has to parse as a number.
        val viaCore = dart.core("probe.latency", mapOf("outbound_json" to """{"tag":"proxy"}""", "timeout_ms" to 1000))
        assertEquals("OK", code(viaCore))
        assertNotNull((viaCore["value"] as String).toLongOrNull())
    }

    @Test
    fun debugLogCanBeSwitchedTailedClearedAndTriggersAreGated() {
        // Capture is switched on with a 60-second expiry.
        assertEquals("OK", code(dart.core("debug.set", mapOf("enabled" to true, "expires_in_ms" to 60_000L))))
        assertTrue(NativeDebugLogBridge.isCaptureEnabled())
        // A line logged through the bridge while capture is on must show up in the tail.
        NativeDebugLogBridge.i("CoreHostChannelTest", "marker line")
        val tail = dart.core("debug.tail", mapOf("limit" to 20))["lines"] as List<*>
        // The tail returns at least one line and no more than the limit of 20, and includes the
        // marker.
        assertTrue(tail.toString(), tail.size in 1..20 && tail.any { it.toString().contains("marker line") })
        assertEquals("OK", code(dart.core("debug.clear")))
        // After a clear, the marker is gone from the default tail.
        assertFalse((dart.core("debug.tail")["lines"] as List<*>).any { it.toString().contains("marker line") })
        dart.core("debug.set", mapOf("enabled" to false))
        assertFalse(NativeDebugLogBridge.isCaptureEnabled())

        // A Java crash is only for debuggable builds; an unknown kind is never triggered.
        assertEquals("UNSUPPORTED", code(dart.core("debug.trigger", mapOf("kind" to "java_crash"))))
        assertEquals("UNSUPPORTED", code(dart.core("debug.trigger", mapOf("kind" to "nothing"))))
    }

    @Test
    fun bundleOperationsReachTheEngine() {
        // Reads kill_switch_engaged from the status_json string that each bundle reply carries.
        fun engaged(reply: Map<String, Any?>) = JSONObject(reply["status_json"] as String).getBoolean("kill_switch_engaged")

        val status = dart.core("bundle.status")
        // A fresh engine reports rc 0 with the kill switch not engaged.
        assertEquals(listOf("OK", 0), listOf(code(status), status["rc"]))
        assertFalse(engaged(status))
        assertNotNull(dart.core("bundle.capability")["capability_json"])

        // load_many without a payload is INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(dart.core("bundle.load_many")))
        // One bundle with id b1, which the activate call below refers to.
        val bundles = """[{"bundle_id":"b1","payload_kind":"routing","payload":{}}]"""
        val loaded = dart.core("bundle.load_many", mapOf("payload" to bundles.toByteArray()))
        assertEquals("OK", code(loaded))
        // Any non-negative rc counts as a successful load.
        assertTrue(loaded.toString(), (loaded["rc"] as Int) >= 0)
        assertEquals("INVALID_ARGUMENT", code(dart.core("bundle.activate")))
        // activate needs a bundle_id; b1, loaded just above, activates with rc 0.
        assertEquals(listOf("OK", 0), dart.core("bundle.activate", mapOf("bundle_id" to "b1")).let { listOf(code(it), it["rc"]) })

        // Setting and clearing the kill switch each answer with the new status, which is read back
        // through engaged.
        val set = dart.core("bundle.set_kill_switch")
        assertEquals("OK", code(set))
        assertTrue(engaged(set))
        val cleared = dart.core("bundle.clear_kill_switch")
        assertEquals("OK", code(cleared))
        assertFalse(engaged(cleared))
        // Clearing a remote kill switch needs a sequence as well as the switch_id.
        assertEquals("INVALID_ARGUMENT", code(dart.core("bundle.clear_remote_kill_switch", mapOf("switch_id" to "s1"))))
        assertEquals("OK", code(dart.core("bundle.clear_remote_kill_switch", mapOf("switch_id" to "s1", "sequence" to 3L))))

        val identity = """{"airport_id":"a","auth_account_hash":"h"}"""
        assertEquals(listOf("OK", 0), dart.core("bundle.set_client_identity", mapOf("identity_json" to identity)).let { listOf(code(it), it["rc"]) })
        // The session key is accepted while no debugger is attached.
        assertEquals("OK", code(dart.core("bundle.set_session_key", mapOf("hex" to "00ff"))))
        ShadowAttachableDebug.attached = true
        // The same call is refused as INVALID_ARGUMENT while the shadow reports a debugger.
        assertEquals("INVALID_ARGUMENT", code(dart.core("bundle.set_session_key", mapOf("hex" to "00ff"))))
        // Reset right away so the release_latch call below runs with no debugger reported.
        ShadowAttachableDebug.attached = false

        val release = dart.core("bundle.release_latch", mapOf("scope" to "any"))
        // release_latch with scope any answers released true and a kill switch that is not
        // latched.
        assertEquals(listOf("OK", true, false), listOf(code(release), release["released"], release["kill_switch_latched"]))
    }

    @Test
    fun modeIsDescribedAndUiYieldSwitchIsPersisted() {
        // describe is sent on the channel directly, not through core.
        val described = dart.call(CoreHostChannel.CHANNEL, "describe").value as Map<*, *>
        // The effective mode and the build default are both single, and ui yield starts switched
        // off.
        assertEquals(listOf("single", "single", false), listOf(described["effective"], described["build_default"], described["ui_yield_enabled"]))
        // This file lives under the files dir the mode manager was given in freshProcess.
        val store = File(app.filesDir, "core_host_mode.json")
        // Turning the setting off and then on shows the file follows each call; each call answers
        // success with a null value.
        for (enabled in listOf(false, true)) {
            assertEquals(DartSide.Answer("success", null), dart.call(CoreHostChannel.CHANNEL, "setUiYieldEnabled", mapOf("enabled" to enabled)))
            assertEquals(enabled, JSONObject(store.readText()).getBoolean("ui_yield_enabled"))
        }
    }
}
