/*
 * Adapts the controller's platform-neutral environment interface to Android, forwarding each call
 * to app singletons, the files directory or the relay VPN service. Delayed work is timed on a
 * Handler but always run on the lifecycle executor, so scheduled tasks and lifecycle work share
 * one executor. The only mutable state is a cached security posture with its fetch time, refreshed
 * lazily by securityPosture().
 */
package com.daltenor.app.vpnproc

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.RelayVpnService
import com.daltenor.app.SessionSnapshotStore
import com.daltenor.app.VpnNotifications
import com.daltenor.app.corehost.KeyInstallPolicy
import java.io.File
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class AndroidControllerEnv(
    private val context: Context,
    private val lifecycle: ExecutorService,
    private val timers: Handler,
    private val dataPlaneServiceClass: Class<out RelayVpnService>,
) : ControllerEnv {
    /**
     * Zero means the posture has never been fetched; any non-zero value is an elapsedRealtime
     * reading taken when posture was last replaced.
     */
    @Volatile private var postureAtMs = 0L
    @Volatile private var posture = JSONObject()

    override fun schedule(delayMs: Long, task: Runnable): Cancellable {
        // The Handler only keeps time; when the delay expires the task is handed to the lifecycle
        // executor rather than run on the Handler's thread.
        val runnable = Runnable { lifecycle.execute(task) }
        timers.postDelayed(runnable, delayMs)
        // Cancelling removes only the pending wrapper, so a task already passed to the executor
        // still runs.
        return Cancellable { timers.removeCallbacks(runnable) }
    }

    /**
     * elapsedRealtime is monotonic and keeps counting during deep sleep, so use it for intervals;
     * wallMs is for timestamps such as the last-stop time.
     */
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()

    override fun wallMs(): Long = System.currentTimeMillis()

    override fun log(level: Char, message: String, error: Throwable?) {
        // Any level other than I, W or E is logged as debug; the info and debug branches drop the
        // error.
        when (level) {
            'I' -> NativeDebugLogBridge.i(TAG, message)
            'W' -> NativeDebugLogBridge.w(TAG, message, error)
            'E' -> NativeDebugLogBridge.e(TAG, message, error)
            else -> NativeDebugLogBridge.d(TAG, message)
        }
    }

    override fun sentinelCoreStarting() {
        NativeSignalWatchdog.markCoreStarting(context)
    }

    override fun sentinelCoreStopped() {
        NativeSignalWatchdog.markCoreStopped()
    }

    override fun startSentinelSampling(generation: Long) {
        RelayVpnService.startSentinelSampling(context, generation)
    }

    override fun stopSentinelSampling(generation: Long) {
        RelayVpnService.stopSentinelSampling(generation)
    }

    override fun notifyUnexpectedDisconnect() {
        // Channels are created before each post so the notification has a channel even on a first
        // run.
        VpnNotifications.createChannels(context)
        VpnNotifications.postDropped(context)
    }

    override fun notifyOpenApp(reason: String) {
        VpnNotifications.createChannels(context)
        VpnNotifications.postDropped(context, "VPN needs the app to reconnect")
    }

    /**
     * Persisting, clearing and checking the restore block all act on the same file in filesDir.
     */
    override fun persistLastStop(reason: String, atMs: Long): Boolean =
        LastStopFile.write(File(context.filesDir, LastStopFile.NAME), reason, atMs)

    override fun clearRestoreBlock(): Boolean =
        LastStopFile.clear(File(context.filesDir, LastStopFile.NAME))

    override fun restoreBlocked(): Boolean =
        LastStopFile.isRestoreBlocked(File(context.filesDir, LastStopFile.NAME))

    override fun keyInstallAllowed(): Boolean =
        KeyInstallPolicy.allowed(CoreHostRuntime.securityPosture(context))

    override fun snapshotPresent(): Boolean = SessionSnapshotStore.exists(context)
    override fun loadSnapshot(): SessionSnapshot? = SessionSnapshotStore.load(context)
    override fun saveSnapshot(snapshot: SessionSnapshot): Boolean = SessionSnapshotStore.save(context, snapshot)
    override fun markSnapshotUserStopped(userStopped: Boolean): SnapshotMutationResult =
        SessionSnapshotStore.markUserStopped(context, userStopped)

    override fun clearSnapshot(): SnapshotMutationResult = SessionSnapshotStore.clear(context)

    override fun sleepMs(ms: Long) = Thread.sleep(ms)

    override fun requestServiceStop(epoch: Long, generation: Long?) {
        try {
            val intent = Intent(context, dataPlaneServiceClass).apply {
                action = RelayVpnService.ACTION_STOP
                putExtra(RelayVpnService.EXTRA_CORE_EPOCH, epoch)
                // The generation extra is added only when non-null, so the service sees it as
                // absent rather than as a default value.
                generation?.let { putExtra(RelayVpnService.EXTRA_CORE_GENERATION, it) }
            }
            context.startService(intent)
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "VPN service stop request failed: ${e.message}", e)
        }
    }

    override fun securityPosture(): JSONObject {
        val now = SystemClock.elapsedRealtime()
        // Cached posture is refreshed at most every 10 seconds; callers get a copy.
        if (postureAtMs == 0L || now - postureAtMs > 10_000) {
            posture = CoreHostRuntime.securityPosture(context)
            postureAtMs = now
        }
        return JSONObject(posture.toString())
    }

    private companion object {
        const val TAG = "JalviRix"
    }
}
