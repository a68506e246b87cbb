/*
 * Implements CorePort by forwarding each call to the matching static entry on RustCore and
 * returning its result unchanged, keeping no state of its own beyond the Context used for
 * initialization. ensureInitialized passes that context to CoreRuntimeBootstrap, while query,
 * lifecycle, latency, Hydra and bundle calls go straight to the native binding. stop differs from
 * the rest: it reaches the native side only after RustCore.loadLibrary() reports success.
 */
package com.daltenor.app.vpnproc

import android.content.Context
import com.jalvirix.app.RustCore
import com.daltenor.app.CoreRuntimeBootstrap

/**
 * Production `CorePort`: every call is a direct delegation to the real JNI
 * entry (`RustCore`, the thin JNI binding).
 *
 * `ensureInitialized()` delegates native init to `CoreRuntimeBootstrap`.
 */
class RustCorePort(private val context: Context) : CorePort {
    /**
     * The port keeps no initialized flag of its own, so every call goes to CoreRuntimeBootstrap,
     * which is handed the held context.
     */
    override fun ensureInitialized() {
        CoreRuntimeBootstrap.ensureCoreInitialized(context)
    }

    override fun jniAbiVersion(): Int = RustCore.jniAbiVersion()

    override fun isRunning(): Boolean = RustCore.isRunning()

    override fun lifecycleState(): Int? = RustCore.lifecycleState()

    override fun lastError(): String? = RustCore.lastError()

    override fun capabilities(): String? = RustCore.queryCapabilities()

    override fun runtimeStatus(): String? = RustCore.queryRuntimeStatus()

    override fun egressTraffic(tag: String): String? = RustCore.queryEgressTraffic(tag)

    override fun recentFlows(limit: Int): String? = RustCore.queryRecentFlows(limit)

    override fun pendingFlows(limit: Int): String? = RustCore.queryPendingFlows(limit)

    /**
     * The nullable Int from the native acknowledge call reaches the caller as-is.
     */
    override fun acknowledgeUploadedFlows(keysJson: String): Int? =
        RustCore.acknowledgeUploadedFlows(keysJson)

    override fun start(configJson: String): Int = RustCore.start(configJson)

    /**
     * takeIf yields null when loadLibrary() returns false, so RustCore.stop is skipped and the
     * caller receives null instead of a status code.
     */
    override fun stop(): Int? = RustCore.takeIf { it.loadLibrary() }?.stop()

    override fun debugTrigger(trigger: Int): Int? = RustCore.debugTrigger(trigger)

    override fun testLatency(outboundJson: String, timeoutMs: Int): Long =
        RustCore.testNodeLatency(outboundJson, timeoutMs)

    /**
     * Same inputs as testLatency, but the String result from testNodeLatencyEx is returned in
     * place of a Long.
     */
    override fun testLatencyEx(outboundJson: String, timeoutMs: Int): String =
        RustCore.testNodeLatencyEx(outboundJson, timeoutMs)

    // --- Hydra status / subscribe ---

    override fun hydraStatus(): String? = RustCore.queryHydraStatus()

    /**
     * Unlike most of the bundle calls below, this returns a non-null Int straight from the native
     * subscribe.
     */
    override fun hydraSubscribe(subscriptionJson: String): Int =
        RustCore.hydraSubscribe(subscriptionJson)

    // --- Bundle & debug-surface ---

    override fun bundleCapability(): String? = RustCore.bundleGetCapability()

    override fun bundleStatus(): String? = RustCore.bundleStatus()

    override fun bundleLoadMany(payload: ByteArray): Int? = RustCore.bundleLoadMany(payload)

    override fun bundleActivate(bundleId: String): Int? = RustCore.bundleActivate(bundleId)

    override fun bundleSetSessionKey(hex: String): Int? = RustCore.bundleSetSessionKey(hex)

    override fun bundleSetClientIdentity(identityJson: String): Int? = RustCore.bundleSetClientIdentity(identityJson)

    override fun bundleSetKillSwitch(): Int? = RustCore.bundleSetKillSwitch()

    override fun bundleClearKillSwitch(): Int? = RustCore.bundleClearKillSwitch()

    override fun bundleClearRemoteKillSwitch(expectedSwitchId: String, expectedSequence: Long): Int? {
        // The expected switch id and sequence are forwarded unchanged; the native side alone
        // decides whether they match.
        return RustCore.bundleClearRemoteKillSwitch(expectedSwitchId, expectedSequence)
    }
}
