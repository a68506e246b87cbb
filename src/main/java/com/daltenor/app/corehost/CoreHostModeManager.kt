package com.daltenor.app.corehost

import android.content.Context

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.ProcessRole

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

// Selects the core-host mode from the packaged build default and acts as the
// remote host's failure policy (bind, hello and death telemetry).
object CoreHostModeManager : RemoteCoreHost.Policy {

    private const val TAG = "CoreHostMode"
    private const val STORE_FILE = "core_host_mode.json"

    @Volatile private var initialized = false
    /**
     * A single daemon thread runs the delayed telemetry jobs one after another, and it does not
     * keep the process alive on its own.
     */
    private val background: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "corehost-telemetry").apply { isDaemon = true } }

    /**
     * The packaged value is parsed on every read. An unparseable wire value throws instead of
     * falling back to a default mode.
     */
    val buildDefault: CoreHostMode
        get() = CoreHostMode.fromWire("single")
            ?: throw IllegalStateException("Invalid packaged core-host mode: single")

    @Volatile var effective: CoreHostMode = CoreHostMode.SINGLE
        private set
    private lateinit var store: CoreHostModeStore
    private lateinit var appContext: Context

    // Installs the process-wide host factory once and returns the effective mode.
    @Synchronized
    fun initialize(context: Context): CoreHostMode {
        // Repeat calls return the first result, so the host factory is installed only once per
        // process.
        if (initialized) return effective
        appContext = context.applicationContext
        store = CoreHostModeStore(File(appContext.filesDir, STORE_FILE)).load()
        effective = buildDefault
        // The factory captures this local rather than reading effective, so it keeps the mode
        // chosen here.
        val mode = effective
        CoreHostHub.installFactory { ctx ->
            if (mode == CoreHostMode.SPLIT) RemoteCoreHost(ctx, this) else LocalCoreHost(ctx)
        }
        initialized = true
        NativeDebugLogBridge.i(TAG, "Core host build mode=${mode.wire} abi=2")
        return mode
    }

    // Read-only diagnostics; null until initialize() has run.
    fun describe(): JSONObject? {
        if (!initialized) return null
        return JSONObject()
            .put("effective", effective.wire)
            .put("desired", effective.wire)
            .put("reason", "build_default")
            .put("build_default", buildDefault.wire)
            .put("ui_core_jni_abi", 2)
            .put("ui_yield_enabled", uiYieldEnabled())
    }

    @Synchronized
    fun setUiYieldEnabled(enabled: Boolean) {
        // Before initialize() the store is unassigned, so the switch is dropped rather than
        // touching the lateinit.
        if (!initialized) return
        store.uiYieldEnabled = enabled
        store.save()
    }

    /**
     * initialized is checked first so store is never read unassigned. In SINGLE mode this is false
     * whatever the store holds.
     */
    fun uiYieldEnabled(): Boolean = initialized && effective == CoreHostMode.SPLIT && store.uiYieldEnabled

    override fun onBindResult(bound: Boolean) {
        if (!bound) {
            NativeDebugLogBridge.w(TAG, "Core host bind failed")
        }
    }

    override fun onHello(abi: Int) {
        NativeDebugLogBridge.i(TAG, "Core host reported JNI ABI=$abi")
    }

    override fun onHostDied(pid: Int, epoch: Long, sessionActive: Boolean) {
        // appContext is lateinit, so callbacks arriving before initialize() are ignored.
        if (!initialized) return
        background.execute {
            // Give the framework a beat to record the ApplicationExitInfo row, then
            // pull the structured reason/importance/pss for this core PID.
            Thread.sleep(1500)
            val exit = NativeSignalWatchdog.findExitByPid(
                appContext, pid, ProcessRole.vpnProcessName(appContext.packageName),
            )
            // When no exit record is found, each missing field is logged as -1.
            NativeDebugLogBridge.w(TAG,
                "Core host exit: pid=$pid epoch=$epoch reason=${exit?.reasonCode ?: -1} " +
                "importance=${exit?.importance ?: -1} session_active=$sessionActive pss_kb=${exit?.pssKb ?: -1L}")
        }
    }

    override fun onHostLostWhileBackground() {
        if (!initialized) return
        background.execute {
            // Wait a moment, then let the watchdog check the sentinel against
            // whether the :vpn process is still alive.
            Thread.sleep(2000)
            NativeSignalWatchdog.checkVpnSentinelFromUi(appContext) {
                RemoteCoreHost.isVpnProcessAlive(appContext)
            }
        }
    }
}
