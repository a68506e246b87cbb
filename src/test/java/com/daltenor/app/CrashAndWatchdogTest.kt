/*
 * Covers crash reporting and the running sentinel. NativeCrashHandler turns uncaught exceptions
 * into redacted JSON files under native_crash_logs, and the crash_logs channel lists and deletes
 * those files for Dart. NativeSignalWatchdog keeps a sentinel file while the core runs and turns a
 * sentinel left by an unclean exit into a watchdog report. Each test starts from a reset process
 * with handlerState uninstalled. Each ends by marking the core stopped and restoring handlerState.
 * Sentinel updates go through a background writer, so tests flush it before reading the file.
 */
package com.daltenor.app

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(AppTestRunner::class)
class CrashAndWatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the paths the production code writes; the tests seed and read them directly.
     */
    private val crashDir = File(app.filesDir, "native_crash_logs")
    private val sentinel = File(app.filesDir, "rust_core_running.sentinel")
    private val vpnSentinel = File(app.filesDir, "rust_core_running.vpn.sentinel")
    private val handlerState = CrashHandlerState()

    @Before fun setUp() {
        ProcessReset.freshProcess()
        handlerState.uninstall()
        forgetPreviousCrashChecks()
    }

    @After fun tearDown() {
        // Removes any sentinel a test left behind, as the clean-stop test shows markCoreStopped
        // does.
        NativeSignalWatchdog.markCoreStopped()
        handlerState.restore()
    }

    /**
     * The ids are crash file names, as the Dart-side listing test shows.
     */
    private fun ids() = NativeCrashHandler.readPendingCrashLogEntries(app).map { it.getValue("id") }
    /**
     * Picks the one pending entry whose id ends with suffix and parses its payload; single fails
     * if none or several match.
     */
    private fun payload(suffix: String) =
        JSONObject(NativeCrashHandler.readPendingCrashLogEntries(app).single { it.getValue("id").endsWith(suffix) }.getValue("payload"))

    /** Waits for the sentinel writer thread to finish what was queued. */
    private fun flushSentinelWriter() {
        // An empty task queued behind the pending writes on the writer thread finishes only after
        // them, and get blocks until it does.
        ReflectionHelpers.getStaticField<ExecutorService>(NativeSignalWatchdog::class.java, "contextWriter").submit {}.get()
    }

    @Test
    fun uncaughtExceptionWritesASanitisedCrashFileAndChains() {
        val chained = mutableListOf<Throwable>()
        // Records whatever reaches the previous default handler, so the test can see that install
        // chains to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
        NativeCrashHandler.install(app, ProcessRole.UI, "single")
        val crash = RuntimeException(
            "login bob@example.com from 10.1.2.3 token=abc123",
            IllegalStateException("session 123e4567-e89b-12d3-a456-426614174000"),
        )
        // Calls the installed handler directly on this thread rather than letting an exception
        // escape.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        // The very throwable is passed on to the earlier handler, once.
        assertEquals(listOf<Throwable>(crash), chained)
        val report = JSONObject(NativeCrashHandler.readPendingCrashLogEntries(app).single().getValue("payload"))
        assertEquals("java.lang.RuntimeException", report.getString("exception_class"))
        // The email, the IP and the token=value pair are each replaced by a marker; the whole
        // token pair collapses into one <REDACTED>.
        assertEquals("login <EMAIL> from <IP> <REDACTED>", report.getString("error_message"))
        // The cause chain is the class name and message, with the UUID masked in the same way.
        assertEquals("java.lang.IllegalStateException: session <UUID>", report.getString("cause_chain"))
        assertEquals("ui", report.getString("process_role"))
        val raw = report.toString()
        // None of the raw values, not even the UUID's last group, appears anywhere in the report
        // JSON.
        listOf("bob@example.com", "10.1.2.3", "abc123", "426614174000").forEach { assertFalse(it, raw.contains(it)) }
    }

    @Test
    fun crashFilesAreListedAndDeletedFromTheDartSide() {
        crashDir.mkdirs()
        // Four files whose modification times are a second apart in listing order; the last name
        // contains a space.
        listOf("crash_1000.json", "crash_2000_vpn.json", "crash_3000_watchdog.json", "crash_x y.json").forEachIndexed { i, name ->
            File(crashDir, name).apply { writeText("{\"n\":$i}") }.setLastModified(1_000_000L + i * 1000)
        }
        val dart = DartSide()
        fun crashLogs(method: String, args: Any? = null) = dart.call("com.daltenor.app/crash_logs", method, args)
        @Suppress("UNCHECKED_CAST")
        val entries = crashLogs("readPendingCrashLogEntries").value as List<Map<String, String>>
        // The entry listing leaves out the file with the space and keeps modification order.
        assertEquals(listOf("crash_1000.json", "crash_2000_vpn.json", "crash_3000_watchdog.json"), entries.map { it["id"] })
        // readPendingCrashLogs returns the bodies of all four files, including the one the entry
        // listing skips.
        assertEquals(listOf("{\"n\":0}", "{\"n\":1}", "{\"n\":2}", "{\"n\":3}"), crashLogs("readPendingCrashLogs").value)
        fun delete(key: String, value: Any) = crashLogs("deleteCrashLog", mapOf(key to value)).value
        // By timestamp only the UI process's name is built; a VPN file goes by its id.
        assertEquals(false, delete("timestamp", 2000L))
        assertEquals(true, delete("timestamp", 1000))
        // Deleting by id works for a VPN file, and a second delete of the same id still answers
        // true.
        assertEquals(true, delete("id", "crash_2000_vpn.json"))
        assertEquals(true, delete("id", "crash_2000_vpn.json"))
        // An id with a path prefix is refused.
        assertEquals(false, delete("id", "../crash_3000_watchdog.json"))
        // Missing arguments come back as an error with code INVALID_ARGS.
        assertEquals("INVALID_ARGS", crashLogs("deleteCrashLog").code)
        // Only the watchdog file is still listed; the file with the space is still there, just not
        // listed.
        assertEquals(listOf("crash_3000_watchdog.json"), ids())
        // Afterwards even the unlisted file is gone, since readPendingCrashLogs comes back empty.
        crashLogs("deleteAllCrashLogs")
        assertEquals(emptyList<String>(), crashLogs("readPendingCrashLogs").value)
    }

    @Test
    fun sentinelOfAnUncleanRunBecomesAReportOncePerProcess() {
        // Seeds a sentinel as an unclean run would leave it: a start time in milliseconds and a
        // runtime context.
        sentinel.writeText(
            JSONObject().put("started_at_ms", 1_234_000L)
                .put("runtime_context", JSONObject().put("protocol", "hydra").put("tunnel_connected", true)).toString(),
        )
        // A sentinel present at check time marks an unclean previous exit; it is deleted and
        // becomes a _watchdog.json report.
        NativeSignalWatchdog.checkPreviousCrash(app, ProcessRole.UI)
        assertFalse(sentinel.exists())
        val report = payload("_watchdog.json")
        assertEquals("PreviousProcessExit", report.getString("exception_class"))
        assertEquals("ui", report.getString("process_role"))
        // started_at_ms 1_234_000 becomes session_started_at 1234, that is, divided by 1000.
        assertEquals(1234L, report.getLong("session_started_at"))
        assertEquals("hydra", report.getString("sentinel_protocol"))
        assertTrue(report.getBoolean("sentinel_tunnel_connected"))
        // The same role is not checked twice in one process.
        sentinel.writeText("{}")
        NativeSignalWatchdog.checkPreviousCrash(app, ProcessRole.UI)
        assertTrue(sentinel.exists())
    }

    @Test
    fun vpnSentinelIsReportedFromTheUiOnlyWhenTheVpnProcessIsGone() {
        vpnSentinel.writeText(JSONObject().put("started_at_ms", 5_000L).toString())
        // The lambda tells whether the VPN process is alive; while it answers true, the sentinel
        // stays and no report is written.
        NativeSignalWatchdog.checkVpnSentinelFromUi(app) { true }
        assertTrue(vpnSentinel.exists())
        assertEquals(emptyList<String>(), ids())
        // Once the VPN process is gone, the sentinel is consumed and reported with the
        // _watchdog-vpn suffix and role vpn.
        NativeSignalWatchdog.checkVpnSentinelFromUi(app) { false }
        assertFalse(vpnSentinel.exists())
        assertEquals("vpn", payload("_watchdog-vpn.json").getString("process_role"))
    }

    @Test
    fun sentinelFollowsTheCoreAndTakesSamplesAndDartContext() {
        // markCoreStarting writes the UI sentinel with the role and a start time.
        NativeSignalWatchdog.markCoreStarting(app)
        val started = JSONObject(sentinel.readText())
        assertEquals("ui", started.getString("process_role"))
        assertTrue(started.getLong("started_at_ms") > 0)
        // Sampling started under 7 adds memory_distribution to the file; the same value is passed
        // to stopSentinelSampling.
        RelayVpnService.startSentinelSampling(app, 7)
        // The Dart context is merged under runtime_context along with its own dart_updated_at_ms
        // stamp.
        NativeSignalWatchdog.updateSentinelContext(app, JSONObject().put("route_mode", "global"))
        flushSentinelWriter()
        val sampled = JSONObject(sentinel.readText())
        assertTrue(sampled.has("memory_distribution"))
        assertEquals("global", sampled.getJSONObject("runtime_context").getString("route_mode"))
        assertTrue(sampled.getJSONObject("runtime_context").getLong("dart_updated_at_ms") > 0)
        RelayVpnService.stopSentinelSampling(7)
        // A clean stop removes the sentinel, and a late update does not bring it back.
        NativeSignalWatchdog.markCoreStopped()
        assertFalse(sentinel.exists())
        // The late update is queued and flushed, and still no file appears.
        NativeSignalWatchdog.updateSentinelContext(app, JSONObject().put("route_mode", "rule"))
        flushSentinelWriter()
        assertFalse(sentinel.exists())
    }

    @Test
    fun aSentinelUpdateWaitingOnTheLockKeepsTheUpdateCommittedBeforeIt() {
        // A Dart update pauses inside its commit while holding lock, and a native update then
        // blocks on that lock. Once the Dart rename lands, the native update must start from the
        // committed file, keeping screen home while stamping updated_at_ms with 2.
        sentinel.writeText("{}")
        val lock = Any()
        val gate = SentinelSamplingGate()
        val token = gate.start()
        val committing = CountDownLatch(1)
        val commit = CountDownLatch(1)
        val dart = thread {
            // The commit callback gets the temp file and the target; here it signals that it has
            // started, then waits to be released before renaming.
            SentinelFileUpdates.applyDart(sentinel, lock, gate, token, JSONObject().put("screen", "home"), 1L) { tmp, target ->
                committing.countDown()
                commit.await()
                tmp.renameTo(target)
            }
        }
        committing.await()
        // A native update with a null context and time 2, started only once the Dart commit is in
        // progress.
        val native = thread { SentinelFileUpdates.applyNative(sentinel, lock, gate, token, null, 2L) }
        // BLOCKED means waiting for a monitor, which shows the native update is held on the lock
        // taken by the Dart commit.
        while (native.state != Thread.State.BLOCKED) Thread.sleep(1)
        // Releasing the commit lets the rename land, then the lock passes to the native update.
        commit.countDown()
        dart.join()
        native.join()
        val runtimeContext = SentinelFileUpdates.read(sentinel)!!.getJSONObject("runtime_context")
        assertEquals("home", runtimeContext.getString("screen"))
        // The native stamp 2 replaces updated_at_ms, while screen from the Dart update survives.
        assertEquals(2L, runtimeContext.getLong("updated_at_ms"))
    }
}
