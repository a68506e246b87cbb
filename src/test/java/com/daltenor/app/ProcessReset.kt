package com.daltenor.app

import com.daltenor.app.corehost.CoreHostHub
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric keeps one class loader for every test of a run, so the app's process-wide objects
 * outlive the Application they were built with. A test that needs a fresh process starts here.
 */
object ProcessReset {
    fun freshProcess(role: ProcessRole? = null) {
        ReflectionHelpers.setStaticField(ProcessRole::class.java, "cached", role)
        ReflectionHelpers.setStaticField(CoreHostHub::class.java, "host", null)
        ReflectionHelpers.setStaticField(Class.forName("com.daltenor.app.vpnproc.CoreHostRuntime"), "instance", null)
        ReflectionHelpers.setStaticField(Class.forName("com.daltenor.app.vpnproc.CoreHostBinder"), "instance", null)
        ReflectionHelpers.setStaticField(RelayVpnService::class.java, "vpnServiceInstance", null)
        RelayVpnService.setVpnRunning(false)
    }

    /** Runs the main looper until [value] gives non-null, up to [ms]. */
    fun <T : Any> await(ms: Long = 5000, what: String = "condition", value: () -> T?): T {
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    fun until(ms: Long = 5000, what: String = "condition", check: () -> Boolean) {
        await(ms, what) { if (check()) true else null }
    }
}

/** The crash handler's process-wide install state, saved and put back around a test that reinstalls it. */
class CrashHandlerState {
    private val names = listOf("installed", "crashDir", "defaultHandler", "processRole", "coreHostMode")
    private val saved = names.associateWith { ReflectionHelpers.getStaticField<Any?>(NativeCrashHandler::class.java, it) }
    private val threadDefault = Thread.getDefaultUncaughtExceptionHandler()

    /** As before the first install of a process. */
    fun uninstall() {
        ReflectionHelpers.setStaticField(NativeCrashHandler::class.java, "installed", false)
        ReflectionHelpers.setStaticField(NativeCrashHandler::class.java, "crashDir", null)
        ReflectionHelpers.setStaticField(NativeCrashHandler::class.java, "defaultHandler", null)
    }

    fun restore() {
        saved.forEach { (name, value) -> ReflectionHelpers.setStaticField(NativeCrashHandler::class.java, name, value) }
        Thread.setDefaultUncaughtExceptionHandler(threadDefault)
    }
}

/** Lets the watchdog check each role again, as a new process would. */
fun forgetPreviousCrashChecks() {
    ReflectionHelpers.getStaticField<MutableSet<ProcessRole>>(NativeSignalWatchdog::class.java, "previousCrashChecked").clear()
}
