/*
 * Runs RelayApplication.onCreate under Robolectric, once for each process role, the way a fresh
 * process would start. The UI test checks that the crash handler is installed, a leftover watchdog
 * sentinel becomes one pending crash log, single mode is picked and readiness is signalled. The
 * :vpn test checks notification channels, the recorded role and split mode, and that the mode
 * manager stays uninitialized. Before each test, static state is reset through reflection;
 * afterwards, the earlier crash handler is restored and the mode manager is initialized again for
 * later tests.
 */
package com.daltenor.app

import android.app.NotificationManager
import com.daltenor.app.ProcessReset.until
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostModeManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The application start in each process role, as a new process would run it. */
@RunWith(AppTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val handlerState = CrashHandlerState()

    @Before fun newProcess() {
        handlerState.uninstall()
        forgetPreviousCrashChecks()
        // Resetting the flag lets CoreHostModeManager.initialize run again inside onCreate, and
        // makes describe return null until it does.
        ReflectionHelpers.setStaticField(CoreHostModeManager::class.java, "initialized", false)
        // The ready and started maps are cleared for every role, so whenApplicationReady has to
        // wait for this test's own onCreate.
        listOf("ready", "started").forEach {
            val map = ReflectionHelpers.getStaticField<VpnProcessStartup.EnumKeyedMap<ProcessRole, Boolean>>(VpnProcessStartup::class.java, it)
            ProcessRole.entries.forEach { role -> map.remove(role) }
        }
    }

    @After fun tearDown() {
        handlerState.restore()
        ProcessReset.freshProcess()
        CoreHostModeManager.initialize(app)
    }

    /**
     * Registers the readiness callback now and returns a probe that reads whether it has fired.
     */
    private fun whenReady(): () -> Boolean {
        var ready = false
        VpnProcessStartup.whenApplicationReady(app) { ready = true }
        return { ready }
    }

    @Test
    fun uiStartInstallsCrashHandlerChecksPreviousRunPicksModeAndMarksReady() {
        ProcessReset.freshProcess(ProcessRole.UI)
        val sentinel = File(app.filesDir, NativeSignalWatchdog.sentinelName(ProcessRole.UI)).apply { writeText("{}") }
        val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
        val ready = whenReady()
        // Draining the main looper before onCreate shows that no readiness callback is already
        // queued.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(ready())
        app.onCreate()
        assertNotSame(handlerBefore, Thread.getDefaultUncaughtExceptionHandler())
        // The sentinel written as a previous run's trace is consumed and turned into exactly one
        // crash log whose id ends in _watchdog.json.
        assertFalse(sentinel.exists())
        assertTrue(NativeCrashHandler.readPendingCrashLogEntries(app).single().getValue("id").endsWith("_watchdog.json"))
        assertEquals("single", CoreHostModeManager.describe()!!.getString("effective"))
        assertEquals("single", CoreHostHub.get(app).mode)
        // The readiness callback may arrive after onCreate returns, so until waits for it.
        until(what = "ui ready", check = ready)
    }

    @Test
    fun vpnStartCreatesChannelsInstallsCrashHandlerChecksItsSentinelAndMarksReady() {
        ProcessReset.freshProcess(ProcessRole.VPN)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Both channels are deleted first, so finding them afterwards proves onCreate created
        // them.
        nm.deleteNotificationChannel(VpnNotifications.CHANNEL_ID)
        nm.deleteNotificationChannel(VpnNotifications.CHANNEL_ID_DROPPED)
        val sentinel = File(app.filesDir, NativeSignalWatchdog.sentinelName(ProcessRole.VPN)).apply { writeText("{}") }
        app.onCreate()
        // Here the readiness probe is registered only after onCreate.
        until(what = "vpn ready", check = whenReady())
        assertNotNull(nm.getNotificationChannel(VpnNotifications.CHANNEL_ID))
        assertNotNull(nm.getNotificationChannel(VpnNotifications.CHANNEL_ID_DROPPED))
        assertEquals(ProcessRole.VPN, ReflectionHelpers.getStaticField(NativeCrashHandler::class.java, "processRole"))
        assertEquals("split", ReflectionHelpers.getStaticField(NativeCrashHandler::class.java, "coreHostMode"))
        assertFalse(sentinel.exists())
        assertTrue(NativeCrashHandler.readPendingCrashLogEntries(app).single().getValue("id").endsWith("_watchdog-vpn.json"))
        // The UI process's part (core-host mode) is not set up in :vpn.
        assertNull(CoreHostModeManager.describe())
    }
}
