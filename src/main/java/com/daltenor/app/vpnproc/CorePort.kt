/*
 * Gathers every native-core operation the controller and dispatcher use behind one interface. Most
 * data crosses as JSON strings, and result codes come back as Int. Calls that return Int or Long
 * without null, such as start, jniAbiVersion and testLatency, have no way to signal an unavailable
 * export.
 */
package com.daltenor.app.vpnproc

/**
 * The native core as the controller and dispatcher see it; [RustCorePort] is the production
 * implementation. A null result means the export is unavailable.
 */
interface CorePort {
    fun ensureInitialized()
    fun jniAbiVersion(): Int
    fun isRunning(): Boolean
    fun lifecycleState(): Int?
    fun lastError(): String?
    fun capabilities(): String?
    fun runtimeStatus(): String?
    fun egressTraffic(tag: String): String?
    fun recentFlows(limit: Int): String?
    fun pendingFlows(limit: Int): String?
    fun acknowledgeUploadedFlows(keysJson: String): Int?
    fun start(configJson: String): Int
    fun stop(): Int?
    fun debugTrigger(trigger: Int): Int?
    fun testLatency(outboundJson: String, timeoutMs: Int): Long
    fun testLatencyEx(outboundJson: String, timeoutMs: Int): String
    fun hydraStatus(): String?
    fun hydraSubscribe(subscriptionJson: String): Int
    fun bundleCapability(): String?
    fun bundleStatus(): String?
    fun bundleLoadMany(payload: ByteArray): Int?
    fun bundleActivate(bundleId: String): Int?
    fun bundleSetSessionKey(hex: String): Int?
    fun bundleSetClientIdentity(identityJson: String): Int?
    fun bundleSetKillSwitch(): Int?
    fun bundleClearKillSwitch(): Int?
    fun bundleClearRemoteKillSwitch(expectedSwitchId: String, expectedSequence: Long): Int?
}
