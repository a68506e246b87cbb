/*
 * Builds, once per process, the object graph the core host runs on (thread pools, a timer thread,
 * the native core port, the kill-switch latch, the session controller, the status notifier and the
 * dispatcher) and caches it, so later obtain calls return the same Instance. The process role
 * picks split or single mode, the VPN service class, the flag given to the kill-switch latch, and
 * whether the JNI ABI prefetch runs. The env and the controller share one single-thread lifecycle
 * executor, so lifecycle work runs one task at a time. The same object also supplies the Android
 * hooks the dispatcher calls and a report of debugger and tracer state.
 */
package com.daltenor.app.vpnproc

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.ProcessRole
import com.daltenor.app.RelayVpnService
import com.daltenor.app.RelayVpnServiceVpnProcess
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Process-scoped assembly of the core host: executors, session controller,
 * dispatcher and notifier, built once per process.
 */
internal object CoreHostRuntime {

    /**
     * Written only inside the synchronized obtain; volatile so that peek sees a fully built
     * Instance from other threads without taking the lock.
     */
    @Volatile private var instance: Instance? = null

    class Instance(
        val context: Context,
        val role: ProcessRole,
        val controller: VpnSessionController,
        val dispatcher: CoreHostDispatcher,
        val notifier: StatusNotifier,
        val core: CorePort,
    )

    /**
     * The cached check and the build sit under one lock, so two threads racing here get the same
     * Instance and only one set of executors and threads is created.
     */
    @Synchronized
    fun obtain(context: Context): Instance {
        instance?.let { return it }
        val appContext = context.applicationContext
        val role = ProcessRole.current(appContext)
        /**
         * The VPN role yields "split" and every other role yields "single"; the value goes to the
         * controller and into the startup log line.
         */
        val mode = if (role == ProcessRole.VPN) "split" else "single"

        val vpnServiceClass = vpnServiceClassFor(role)

        /**
         * This single thread is shared by the env, the controller and the JNI ABI prefetch, so
         * their tasks never overlap.
         */
        val actionExecutor = Executors.newSingleThreadExecutor(named("corehost-lifecycle"))
        val queryExecutor = Executors.newFixedThreadPool(2, named("corehost-query"))
        /**
         * The probe pool is fixed at ProbeScheduler.GENERAL_LANE_SIZE threads, while the liveness
         * pool is cached and grows on demand.
         */
        val probeExecutor = Executors.newFixedThreadPool(ProbeScheduler.GENERAL_LANE_SIZE, named("corehost-probe"))
        val livenessExecutor = Executors.newCachedThreadPool(named("corehost-liveness"))
        val notifyExecutor = Executors.newSingleThreadExecutor(named("corehost-notify"))
        /**
         * The thread must be started before its looper is read, because an unstarted HandlerThread
         * returns a null looper.
         */
        val timerThread = HandlerThread("corehost-timer").apply { start() }
        val timerHandler = android.os.Handler(timerThread.looper)

        val core = RustCorePort(appContext)
        val env = AndroidControllerEnv(
            context = appContext,
            lifecycle = actionExecutor,
            timers = timerHandler,
            dataPlaneServiceClass = vpnServiceClass,
        )
        /**
         * The latch file lives in the app's files directory, and the second argument is true only
         * in the VPN process.
         */
        val killSwitch = KillSwitchLatch(
            File(appContext.filesDir, KILL_SWITCH_LATCH_FILE), role == ProcessRole.VPN)
        val bundleSession = BundleSession(core, killSwitch, { System.currentTimeMillis() })
        val notifier = StatusNotifier(notifyExecutor)
        /**
         * A new epoch with a fresh random id is made each time an Instance is built, which is once
         * per process lifetime.
         */
        val epoch = HostEpoch.create(pid = Process.myPid(), startedElapsedMs = SystemClock.elapsedRealtime())
        val controller = VpnSessionController(
            core = core,
            env = env,
            epoch = epoch,
            lifecycle = actionExecutor,
            events = notifier,
            bundle = bundleSession,
            latch = killSwitch,
            mode = mode,
        )
        val dispatcher = CoreHostDispatcher(
            controller = controller,
            core = core,
            queries = queryExecutor,
            probes = ProbeScheduler(probeExecutor, livenessExecutor, { SystemClock.elapsedRealtime() }),
            platform = AndroidDispatcherPlatform(appContext),
        )

        NativeDebugLogBridge.i(
            TAG,
            "Core host up: role=${role.wire} mode=$mode epoch=${epoch.id} pid=${epoch.pid}",
        )

        // Warms the JNI ABI status on the lifecycle executor (VPN process only).
        scheduleJniAbiPrefetch(role, actionExecutor) { controller.jniAbi() }

        /**
         * The cache is set only after every part has been constructed; if any constructor throws,
         * nothing is cached and the next obtain call builds again.
         */
        val built = Instance(appContext, role, controller, dispatcher, notifier, core)
        instance = built
        return built
    }

    fun peek(): Instance? = instance

    /**
     * Each factory has its own counter, so threads are numbered per pool, such as corehost-query-1
     * and corehost-query-2; daemon threads do not keep the JVM alive.
     */
    private fun named(prefix: String): ThreadFactory {
        val counter = AtomicInteger(0)
        return ThreadFactory { r ->
            Thread(r, "$prefix-${counter.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    /** Android-side operations the dispatcher delegates to. */
    class AndroidDispatcherPlatform(private val context: Context) : CoreHostDispatcher.Platform {
        override fun debugBuild(): Boolean =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        override fun debugClear() {
            NativeDebugLogBridge.clear()
        }

        override fun debugSet(enabled: Boolean, expiresInMs: Long) {
            NativeDebugLogBridge.setEnabled(enabled, expiresInMs)
        }

        override fun debugTail(limit: Int): List<String> =
            NativeDebugLogBridge.tail(limit)

        override fun sentinelUpdate(update: JSONObject) {
            NativeSignalWatchdog.updateSentinelContext(context, update)
        }

        /**
         * Returns the connect time in whole milliseconds, so 42_500_000 ns gives 42; any failure,
         * including a timeout, gives -1, and use closes the socket either way.
         */
        override fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long {
            val start = System.nanoTime()
            return try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                }
                (System.nanoTime() - start) / 1_000_000
            } catch (_: Exception) {
                -1L
            }
        }

        override fun trafficSpeed() = RelayVpnService.querySpeed()

        // QA hook: crashes the process from the main looper after a short delay.
        override fun triggerJavaCrash() {
            // An exception thrown from a Runnable on the main looper is uncaught on the main
            // thread and ends the process; the 200 ms delay means this method returns before the
            // throw runs.
            Handler(Looper.getMainLooper()).postDelayed({
                throw IllegalStateException("core-host debug.trigger java_crash (QA)")
            }, 200)
        }
    }

    private const val TAG = "CoreHostRuntime"

    /** File name of the kill-switch latch in the app's files directory. */
    const val KILL_SWITCH_LATCH_FILE = "relay_kill_switch.latch"

    /** Which RelayVpnService class drives the VPN for the given process role. */
    fun vpnServiceClassFor(role: ProcessRole): Class<out RelayVpnService> =
        when (role) {
            // The VPN process uses the subclass, and every other role uses the base service class.
            ProcessRole.VPN -> RelayVpnServiceVpnProcess::class.java
            else -> RelayVpnService::class.java
        }

    /**
     * Reports whether a JDWP debugger is connected, the TracerPid from
     * /proc/self/status (0 when unreadable) and whether the build is debuggable.
     */
    fun securityPosture(context: Context): JSONObject {
        // A line such as "TracerPid:\t1234" gives 1234; a missing line, a non-numeric value or a
        // read error gives 0.
        val tracerPid = try {
            java.io.File("/proc/self/status").readLines()
                .firstOrNull { it.startsWith("TracerPid:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        } catch (_: Exception) {
            0
        }
        return JSONObject()
            .put("debugger_connected", Debug.isDebuggerConnected())
            .put("tracer_pid", tracerPid)
            .put(
                "debuggable_build",
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            )
    }
}

/**
 * Runs the JNI ABI prefetch on the lifecycle executor, but only in the VPN
 * process; in other roles nothing is scheduled.
 */
internal fun scheduleJniAbiPrefetch(
    role: ProcessRole,
    lifecycle: Executor,
    prefetch: () -> Unit,
) {
    if (role == ProcessRole.VPN) lifecycle.execute { prefetch() }
}
