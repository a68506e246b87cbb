/*
 * Declares the platform operations the controller calls through: clocks, sleeping and delayed
 * scheduling, snapshot and restore-block persistence, notifications, service stop requests,
 * sentinel hooks and logging.
 */
package com.daltenor.app.vpnproc

import org.json.JSONException
import org.json.JSONObject

/** Platform edges used by the controller. */
internal interface ControllerEnv {
    /**
     * Wall-clock time, matching the atWallMs value that persistLastStop records; elapsedMs is a
     * separate clock.
     */
    fun wallMs(): Long
    fun elapsedMs(): Long
    fun sleepMs(ms: Long)
    /**
     * The result is nullable, so callers must cope with having no cancellation handle.
     */
    fun schedule(delayMs: Long, action: Runnable): Cancellable?
    @Throws(JSONException::class)
    fun keyInstallAllowed(): Boolean
    fun persistLastStop(reason: String, atWallMs: Long): Boolean
    fun loadSnapshot(): SessionSnapshot?
    fun saveSnapshot(snapshot: SessionSnapshot): Boolean
    fun notifyUnexpectedDisconnect(): Unit
    fun notifyOpenApp(reason: String): Unit
    fun restoreBlocked(): Boolean
    fun clearRestoreBlock(): Boolean
    /**
     * The epoch is always passed, but the generation may be null.
     */
    fun requestServiceStop(epoch: Long, generation: Long?): Unit
    // Sentinel wiring.
    @Throws(JSONException::class)
    fun securityPosture(): JSONObject
    fun sentinelCoreStarting()
    fun sentinelCoreStopped()
    fun startSentinelSampling(generation: Long)
    fun stopSentinelSampling(generation: Long)
    fun snapshotPresent(): Boolean
    fun clearSnapshot(): SnapshotMutationResult
    fun markSnapshotUserStopped(userStopped: Boolean): SnapshotMutationResult
    fun log(level: Char, message: String, error: Throwable? = null): Unit
}
