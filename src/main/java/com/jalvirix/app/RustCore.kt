/*
 * Wraps the native core library behind a singleton: loadLibrary sets a shared loaded flag that
 * every other method checks before it calls its JNI entry point. Calls such as init, start, stop,
 * testNodeLatency, hydraSubscribe and tunStartWithFd throw IllegalStateException through
 * ensureLoaded when the library is absent. Query and setter calls return a neutral value instead,
 * such as null, false, 0 or -1. Many wrappers also catch UnsatisfiedLinkError, so a core build
 * that lacks an entry point degrades to that neutral value instead of crashing. protectSocket runs
 * the other way, letting native code ask the VPN service to protect a socket.
 */
package com.jalvirix.app

import android.os.ParcelFileDescriptor

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.RelayVpnService

import org.json.JSONObject

object RustCore {
    private const val TAG = "RustCore"

    /**
     * Zero means the ABI version hasn't been read yet; jniAbiVersion returns any positive value
     * straight from this cache.
     */
    @Volatile
    private var cachedJniAbi: Int = 0

    /**
     * Set only after System.loadLibrary succeeds; volatile so a load on one thread is seen by
     * wrappers called from other threads.
     */
    @Volatile
    private var isLoaded = false

    /**
     * Load the native library.
     * Must be called before any other methods.
     */
    fun loadLibrary(): Boolean {
        // Once loaded, later calls return at once; after a failure the flag stays false, so a
        // later call tries the load again.
        if (isLoaded) return true
        return try {
            System.loadLibrary("nfxcore")
            isLoaded = true
            NativeDebugLogBridge.i(TAG, "Rust library loaded successfully")
            true
        } catch (e: UnsatisfiedLinkError) {
            NativeDebugLogBridge.e(TAG, "Failed to load Rust library: ${e.message}", e)
            false
        }
    }

    fun jniAbiVersion(): Int {
        // A cached value is always at least 1, so zero reliably means not yet known.
        cachedJniAbi.takeIf { it > 0 }?.let { return it }
        // A load failure returns 0 without caching it, so a call after a later successful load can
        // still read the real version.
        if (!loadLibrary()) return 0
        val version = try {
            // A core that lacks the entry point, or reports 0 or less, counts as version 1; for
            // example, a native 0 becomes 1.
            nativeJniAbiVersion().coerceAtLeast(1)
        } catch (_: UnsatisfiedLinkError) {
            1
        }
        cachedJniAbi = version
        return version
    }

    /**
     * Shared guard for optional entry points: it yields null when the library isn't loaded, and
     * null plus a log line when this core build lacks the symbol; any other exception still
     * propagates.
     */
    private inline fun <T> optionalNative(api: String, block: () -> T?): T? {
        if (!isLoaded) return null
        return try {
            block()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "$api unavailable in current core build")
            null
        }
    }

    /**
     * Start the Rust core with the given configuration.
     */
    fun start(configJson: String): Int {
        // Throws IllegalStateException before touching native code if loadLibrary hasn't
        // succeeded.
        ensureLoaded()
        val result = nativeStart(configJson)
        // Logs only the config length, never its contents.
        NativeDebugLogBridge.i(TAG, "start() -> $result (config length: ${configJson.length})")
        return result
    }

    fun testNodeLatency(outboundJson: String, timeoutMs: Int = 5000): Long {
        ensureLoaded()
        return nativeTestNodeLatency(outboundJson, timeoutMs)
    }

    /**
     * Prefers the richer JSON result; when the core lacks the extended entry point, it measures
     * with the legacy call and wraps that number in the same JSON shape.
     */
    fun testNodeLatencyEx(outboundJson: String, timeoutMs: Int = 5000): String {
        ensureLoaded()
        return try {
            nativeTestNodeLatencyEx(outboundJson, timeoutMs)
        } catch (e: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeTestNodeLatencyEx unavailable, falling back to legacy JNI")
            val latency = nativeTestNodeLatency(outboundJson, timeoutMs)
            buildLegacyLatencyResult(latency).toString()
        }
    }

    fun stop(): Int {
        ensureLoaded()
        val result = nativeStop()
        NativeDebugLogBridge.i(TAG, "stop() -> $result")
        return result
    }

    /**
     * Only a native 1 counts as running; this call doesn't catch UnsatisfiedLinkError.
     */
    fun isRunning(): Boolean {
        if (!isLoaded) return false
        return nativeIsRunning() == 1
    }

    fun queryCapabilities(): String? {
        if (!isLoaded) return null
        return try {
            // Trimmed, with blank output turned into null, so callers see either null or non-empty
            // text.
            nativeCapabilities()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeCapabilities unavailable in current JNI build")
            null
        }
    }

    /**
     * Null covers both an unloaded library and a missing entry point; otherwise the native result
     * is returned as-is.
     */
    fun debugTrigger(triggerId: Int): Int? {
        if (!isLoaded) return null
        return try {
            nativeDebugTrigger(triggerId)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    fun lifecycleState(): Int? {
        // Returns 0 when the library isn't loaded but null when the entry point is missing, so
        // callers can tell the two cases apart.
        if (!isLoaded) return 0
        return try {
            nativeLifecycleState()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeLifecycleState unavailable in current core build")
            null
        }
    }

    /**
     * Fills the extended result schema from one legacy number: a latency of 120 gives ok=true with
     * returned_ms and cold_ms both 120, while -1 gives ok=false. Fields the legacy call cannot
     * supply are JSON null.
     */
    private fun buildLegacyLatencyResult(latency: Long): JSONObject {
        return JSONObject().apply {
            put("ok", latency >= 0L)
            put("returned_ms", latency)
            put("cold_ms", latency)
            put("warm_ms", JSONObject.NULL)
            put("target", JSONObject.NULL)
            put("target_label", JSONObject.NULL)
            put("used_fallback_target", false)
            put("used_cold_fallback", true)
        }
    }

    fun setFileLogEnabled(enabled: Boolean): Boolean {
        if (!isLoaded) return false
        return try {
            // The Boolean crosses JNI as 1 or 0; only a native result of 0 is reported as success.
            val result = nativeSetFileLogEnabled(if (enabled) 1 else 0)
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled($enabled) -> $result")
            result == 0
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled unavailable in current core build")
            false
        }
    }

    fun setCrashDir(path: String): Boolean {
        if (!isLoaded) return false
        return try {
            // A native 0 means success; any other code becomes false.
            nativeSetCrashDir(path) == 0
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetCrashDir unavailable in current core build")
            false
        }
    }

    /**
     * Unlike queryPendingFlows, this passes the limit through unclamped.
     */
    fun queryRecentFlows(limit: Int): String? = optionalNative("nativeQueryRecentFlows") {
        nativeQueryRecentFlows(limit)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun queryPendingFlows(limit: Int): String? = optionalNative("nativeQueryPendingFlows") {
        // The limit is clamped to 1..200, so 0 becomes 1 and 500 becomes 200.
        nativeQueryPendingFlows(limit.coerceIn(1, 200))?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the native result code, or null when the library or the entry point is unavailable.
     */
    fun acknowledgeUploadedFlows(keysJson: String): Int? = optionalNative("nativeAcknowledgeUploadedFlows") {
        nativeAcknowledgeUploadedFlows(keysJson)
    }

    fun queryEgressTraffic(tag: String): String? = optionalNative("nativeQueryEgressTraffic") {
        nativeQueryEgressTraffic(tag)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Reports 0 before the library is loaded; this call has no UnsatisfiedLinkError handling.
     */
    fun queryUpload(): Long {
        if (!isLoaded) return 0L
        return nativeQueryUpload()
    }

    /**
     * Same rules as queryUpload: 0 when unloaded, and a missing symbol is not caught.
     */
    fun queryDownload(): Long {
        if (!isLoaded) return 0L
        return nativeQueryDownload()
    }

    fun hydraSubscribe(subscriptionJson: String): Int {
        // The loaded check sits outside the try, so an unloaded library throws
        // IllegalStateException while a missing entry point yields -1.
        ensureLoaded()
        return try {
            val result = nativeHydraSubscribe(subscriptionJson)
            NativeDebugLogBridge.i(TAG, "hydraSubscribe() -> $result")
            result
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSubscribe unavailable in current JNI build")
            -1
        }
    }

    fun hydraSwitch(): Int {
        // An unloaded library and a missing entry point both give -1.
        if (!isLoaded) return -1
        return try {
            nativeHydraSwitch()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSwitch unavailable in current JNI build")
            -1
        }
    }

    fun queryHydraStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeHydraStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraStatus unavailable in current JNI build")
            null
        }
    }

    /**
     * Same trim and blank-to-null handling as queryHydraStatus.
     */
    fun queryRuntimeStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeRuntimeStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeRuntimeStatus unavailable in current JNI build")
            null
        }
    }

    fun lastError(): String? {
        if (!isLoaded) return null
        return try {
            // A blank native message becomes null, so a non-null result always has text.
            nativeLastError()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeLastError unavailable in current JNI build")
            null
        }
    }

    /**
     * Initialize the Rust core.
     */
    fun init(datDir: String): Int {
        // Throws like start when the library isn't loaded; the log records the data directory path
        // it was given.
        ensureLoaded()
        val result = nativeInit(datDir)
        NativeDebugLogBridge.i(TAG, "init(datDir=$datDir) -> $result")
        return result
    }

    /**
     * Static on the JVM side so native code can call it directly; unlike the other wrappers, it
     * doesn't check whether the library is loaded.
     */
    @JvmStatic
    fun protectSocket(fd: Int): Int {
        NativeDebugLogBridge.d(TAG, "protectSocket called with fd=$fd")
        // Delegates to the VPN service and reports its Boolean as 1 for protected and 0 otherwise.
        val protected = RelayVpnService.protectSocket(fd)
        val result = if (protected) 1 else 0
        if (result != 0 && result != 1) {
            error("protectSocket JNI must return 0/1, got $result")
        }
        NativeDebugLogBridge.d(TAG, "protectSocket fd=$fd result=$result")
        return result
    }

    fun tunStartWithFd(fd: Int): Int {
        // The loaded check runs as the first callback, inside the try; only UnsatisfiedLinkError
        // is turned into -1, which signals the caller to fall back.
        val result = try {
            // The last callback adopts the fd and closes it
            NativeCallGuard.loadAndStart(
                fd,
                { ensureLoaded() },
                { currentFd -> nativeTunStartWithFd(currentFd) },
                { currentFd -> ParcelFileDescriptor.adoptFd(currentFd).close() },
            )
        } catch (e: UnsatisfiedLinkError) {
            NativeDebugLogBridge.w(TAG, "nativeTunStartWithFd unavailable in current core build; caller must fall back", e)
            -1
        }
        // Logs the fd passed in together with the result, including the -1 fallback value.
        NativeDebugLogBridge.i(TAG, "nativeTunStartWithFd(fd=$fd) -> $result")
        return result
    }

    fun tunStop() {
        // No-op if the library was never loaded; a missing entry point is logged and ignored.
        if (!isLoaded) return
        try {
            nativeTunStop()
            NativeDebugLogBridge.i(TAG, "nativeTunStop")
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeTunStop unavailable in current core build")
        }
    }

    // ===== Bundle Engine bridge =====

    fun bundleGetCapability(): String? = optionalNative("nativeBundleGetCapability") {
        // Every bundle call goes through optionalNative, so each returns null when the library isn't loaded
        // or the core lacks that entry point.
        nativeBundleGetCapability()
    }

    fun bundleStatus(): String? = optionalNative("nativeBundleStatus") {
        nativeBundleStatus()
    }

    /**
     * The payload reaches the core as a byte array; the result is the native status code, or null
     * when unavailable.
     */
    fun bundleLoadMany(payload: ByteArray): Int? = optionalNative("nativeBundleLoadMany") {
        nativeBundleLoadMany(payload)
    }

    fun bundleActivate(bundleId: String): Int? = optionalNative("nativeBundleActivate") {
        nativeBundleActivate(bundleId)
    }

    fun bundleSetSessionKey(hex: String): Int? = optionalNative("nativeBundleSetSessionKey") {
        nativeBundleSetSessionKey(hex)
    }

    fun bundleSetClientIdentity(json: String): Int? = optionalNative("nativeBundleSetClientIdentity") {
        nativeBundleSetClientIdentity(json)
    }

    fun bundleSetKillSwitch(): Int? = optionalNative("nativeBundleSetKillSwitch") {
        nativeBundleSetKillSwitch()
    }

    fun bundleClearKillSwitch(): Int? = optionalNative("nativeBundleClearKillSwitch") {
        nativeBundleClearKillSwitch()
    }

    /**
     * Passes the switch id and its version through to the core in one call.
     */
    fun bundleClearRemoteKillSwitch(switchId: String, switchVersion: Long): Int? = optionalNative("nativeBundleClearRemoteKillSwitch") {
        nativeBundleClearRemoteKillSwitch(switchId, switchVersion)
    }

    /**
     * Backs the wrappers that must not run without the library, turning a missing load into an
     * exception instead of a neutral value.
     */
    private fun ensureLoaded() {
        if (!isLoaded) {
            throw IllegalStateException("Rust library not loaded. Call loadLibrary() first.")
        }
    }

    // JNI method declarations
    @JvmStatic private external fun nativeJniAbiVersion(): Int
    /**
     * JNI binds each declaration by class and method name, so renaming one or moving this object
     * breaks the link to its native symbol. Calls then throw UnsatisfiedLinkError, which only some
     * wrappers catch.
     */
    @JvmStatic private external fun nativeCapabilities(): String?
    @JvmStatic private external fun nativeLifecycleState(): Int
    @JvmStatic private external fun nativeInit(datDir: String): Int
    @JvmStatic private external fun nativeStart(configJson: String): Int
    @JvmStatic private external fun nativeStop(): Int
    @JvmStatic private external fun nativeTestNodeLatency(outboundJson: String, timeoutMs: Int): Long
    @JvmStatic private external fun nativeTestNodeLatencyEx(outboundJson: String, timeoutMs: Int): String
    @JvmStatic private external fun nativeIsRunning(): Int
    @JvmStatic private external fun nativeQueryRecentFlows(limit: Int): String?
    @JvmStatic private external fun nativeQueryPendingFlows(limit: Int): String?
    @JvmStatic private external fun nativeAcknowledgeUploadedFlows(keysJson: String): Int
    private external fun nativeQueryEgressTraffic(tag: String): String?
    @JvmStatic private external fun nativeQueryUpload(): Long
    @JvmStatic private external fun nativeQueryDownload(): Long
    @JvmStatic private external fun nativeHydraSubscribe(subscriptionJson: String): Int
    @JvmStatic private external fun nativeHydraSwitch(): Int
    @JvmStatic private external fun nativeHydraStatus(): String?
    @JvmStatic private external fun nativeRuntimeStatus(): String?
    @JvmStatic private external fun nativeLastError(): String?
    @JvmStatic private external fun nativeSetFileLogEnabled(enabled: Int): Int
    @JvmStatic private external fun nativeSetCrashDir(path: String): Int
    @JvmStatic private external fun nativeTunStartWithFd(fd: Int): Int
    /**
     * Has no return value, so tunStop can report neither success nor failure.
     */
    @JvmStatic private external fun nativeTunStop()
    @JvmStatic private external fun nativeDebugTrigger(triggerId: Int): Int

    // Bundle Engine
    @JvmStatic private external fun nativeBundleGetCapability(): String?
    @JvmStatic private external fun nativeBundleStatus(): String?
    @JvmStatic private external fun nativeBundleLoadMany(payload: ByteArray): Int
    @JvmStatic private external fun nativeBundleActivate(bundleId: String): Int
    @JvmStatic private external fun nativeBundleSetSessionKey(hex: String): Int
    @JvmStatic private external fun nativeBundleSetClientIdentity(json: String): Int
    /**
     * Kill-switch set and clear take no arguments, unlike the remote clear, which names a specific
     * switch and version.
     */
    @JvmStatic private external fun nativeBundleSetKillSwitch(): Int
    @JvmStatic private external fun nativeBundleClearKillSwitch(): Int
    @JvmStatic private external fun nativeBundleClearRemoteKillSwitch(switchId: String, switchVersion: Long): Int
}
