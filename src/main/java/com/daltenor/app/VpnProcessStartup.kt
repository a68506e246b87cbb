/*
 * Gates startup work by process role: callbacks wait until their role is marked ready, then run on
 * the main thread. In the VPN process, startVpnApplication runs one-time channel and crash checks
 * on the single io thread before marking readiness. prepareService chains readiness, an io task
 * that obtains the session controller and a main-thread callback. The ready, waiters and started
 * maps are shared state guarded by lock.
 */
package com.daltenor.app

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.app.vpnproc.LastStopFile
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.VpnSessionController
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Coordinates application startup for the UI and VPN processes and headless service recovery.
 *
 * Startup work runs on background executors; callbacks are delivered on the main thread.
 */
object VpnProcessStartup {
    data class HeadlessPreflight(
        val snapshot: SessionSnapshot?,
        val consentMissing: Boolean,
    )

    /**
     * One thread runs io tasks one at a time in submission order, and daemon threads do not keep
     * the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vpn-startup-io").apply { isDaemon = true }
    }
    /**
     * A separate pool lets an urgent foreground start run without waiting behind queued io work.
     */
    private val urgent: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "vpn-foreground-start").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards ready, waiters and started, and every read and write of those maps happens inside
     * synchronized(lock).
     */
    private val lock = Any()
    private val ready = EnumKeyedMap<ProcessRole, Boolean>()
    private val waiters = EnumKeyedMap<ProcessRole, MutableList<() -> Unit>>()
    private val started = EnumKeyedMap<ProcessRole, Boolean>()

    fun markUiApplicationReady() {
        markReady(ProcessRole.UI)
    }

    /**
     * The check and the enqueue share the lock with markReady, so an action is either seen as
     * ready or drained later and is never lost. Either way it runs posted to the main thread, not
     * inline.
     */
    fun whenApplicationReady(context: Context, action: () -> Unit) {
        val role = ProcessRole.current(context)
        // Only startVpnApplication marks the VPN role ready, so it is triggered here, and later
        // calls return at once.
        if (role == ProcessRole.VPN) startVpnApplication(context)
        val alreadyReady: Boolean
        synchronized(lock) {
            alreadyReady = ready[role] == true
            if (!alreadyReady) waiters.getOrPut(role) { mutableListOf() }.add(action)
        }
        if (alreadyReady) main.post(action)
    }

    fun startVpnApplication(context: Context) {
        val app = context.applicationContext
        // Claims the once-per-process start under the lock, so concurrent callers run the io task
        // at most once.
        val first = synchronized(lock) {
            if (started[ProcessRole.VPN] == true) {
                false
            } else {
                started[ProcessRole.VPN] = true
                true
            }
        }
        if (!first) return
        io.execute {
            try {
                VpnNotifications.createChannels(app)
                NativeCrashHandler.install(app, ProcessRole.VPN, "split")
                NativeSignalWatchdog.checkPreviousCrash(app, ProcessRole.VPN)
            } catch (t: Throwable) {
                NativeDebugLogBridge.e("VpnProcessStartup", "VPN process startup check failed", t)
            } finally {
                // Sits in finally so that waiting callbacks still run even when the checks throw.
                markReady(ProcessRole.VPN)
            }
        }
    }

    /** Prepares a service after its process application object is initialized. */
    internal fun prepareService(context: Context, done: (VpnSessionController?) -> Unit) {
        val app = context.applicationContext
        // Runs in order: application ready, then io work, then done on the main thread with null
        // if obtaining the controller failed.
        whenApplicationReady(app) {
            io.execute {
                val controller = try {
                    VpnNotifications.createChannels(app)
                    CoreHostRuntime.obtain(app).controller
                } catch (t: Throwable) {
                    NativeDebugLogBridge.e("VpnProcessStartup", "VPN service startup failed", t)
                    null
                }
                main.post { done(controller) }
            }
        }
    }

    fun startForegroundUrgently(context: Context, start: () -> Unit) {
        val app = context.applicationContext
        // start runs on a pool thread, not the main thread, and failures are logged but not
        // reported to the caller.
        urgent.execute {
            try {
                VpnNotifications.createChannels(app)
                start()
            } catch (t: Throwable) {
                NativeDebugLogBridge.e("VpnProcessStartup", "Urgent VPN foreground start failed", t)
            }
        }
    }

    /**
     * Queued on the same io thread, so the task runs after earlier startup work, and any error it
     * throws is only logged.
     */
    fun submitIo(task: () -> Unit) {
        io.execute {
            try {
                task()
            } catch (t: Throwable) {
                NativeDebugLogBridge.w("VpnProcessStartup", "Startup I/O failed", t)
            }
        }
    }

    fun preflightHeadless(
        context: Context,
        allowUserStoppedRestore: Boolean,
        done: (HeadlessPreflight) -> Unit,
    ) {
        val app = context.applicationContext
        io.execute {
            // A blocked restore file yields no snapshot, which also skips the consent check below.
            val snapshot = if (LastStopFile.isRestoreBlocked(File(app.filesDir, LastStopFile.NAME))) {
                NativeDebugLogBridge.e(
                    "VpnProcessStartup",
                    "Headless restore blocked by failed snapshot mutation",
                )
                null
            } else {
                try {
                    // A user-stopped snapshot is dropped unless allowUserStoppedRestore is set.
                    // For example, userStopped true with allow false gives null, so consentMissing
                    // is false.
                    SessionSnapshotStore.load(app)?.takeIf {
                        allowUserStoppedRestore || !it.userStopped
                    }
                } catch (t: Throwable) {
                    NativeDebugLogBridge.w("VpnProcessStartup", "Headless snapshot read failed", t)
                    null
                }
            }
            val consentMissing = headlessConsentMissing(snapshot) {
                isVpnConsentMissing(app)
            }
            if (consentMissing) {
                // The alert is posted on the io thread before done is delivered.
                VpnNotifications.postDropped(app)
            }
            main.post { done(HeadlessPreflight(snapshot, consentMissing)) }
        }
    }

    /** Consent is only required from Android 14 on; a failed check counts as no consent. */
    fun hasVpnConsent(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return try {
            // VpnService.prepare returns null once the user has granted consent.
            VpnService.prepare(context.applicationContext) == null
        } catch (t: Throwable) {
            NativeDebugLogBridge.w("VpnProcessStartup", "VPN consent check failed", t)
            false
        }
    }

    /** True when VPN consent has not been granted or the check itself fails. */
    private fun isVpnConsentMissing(context: Context): Boolean {
        return try {
            // Unlike hasVpnConsent, this does not check the SDK version.
            VpnService.prepare(context.applicationContext) != null
        } catch (t: Throwable) {
            NativeDebugLogBridge.w("VpnProcessStartup", "Headless VPN consent check failed")
            true
        }
    }

    fun postConsentMissing(context: Context) {
        submitIo { VpnNotifications.postDropped(context.applicationContext) }
    }

    private fun markReady(role: ProcessRole) {
        val callbacks = synchronized(lock) {
            ready[role] = true
            // Removing the waiters means a repeated markReady posts nothing again, and callbacks
            // are posted only after the lock is released.
            waiters.remove(role).orEmpty()
        }
        callbacks.forEach { main.post(it) }
    }

    /**
     * A plain HashMap wrapper with no locking of its own.
     */
    class EnumKeyedMap<K : Enum<K>, V : Any> {
        /**
         * V : Any keeps nulls out, so a null from get means the key is absent.
         */
        private val values = HashMap<K, V>()

        operator fun get(key: K): V? = values[key]
        operator fun set(key: K, value: V) { values[key] = value }
        fun getOrPut(key: K, defaultValue: () -> V): V =
            values.getOrPut(key, defaultValue)
        fun remove(key: K): V? = values.remove(key)
    }
}

/** Consent matters only when there is a snapshot to restore; the probe runs only then. */
fun headlessConsentMissing(
    snapshot: SessionSnapshot?,
    consentProbe: () -> Boolean,
): Boolean = snapshot != null && consentProbe()
