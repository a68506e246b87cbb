/*
 * Keeps a JSON sentinel file for each process role while the Rust core runs, and turns a sentinel
 * left behind by an earlier process into a synthetic crash report. markCoreStarting writes the
 * start time, pid, process name, role and a memory snapshot, then opens a sampling token.
 * refreshNativeMemory and updateSentinelContext queue later updates on one background thread, each
 * carrying that token. markCoreStopped closes the gate and deletes the file. On the next launch,
 * checkPreviousCrash or checkVpnSentinelFromUi reads a leftover sentinel, on API 30+ matches it to
 * an ActivityManager exit record, writes the report, and deletes the sentinel only when the report
 * exists.
 */
package com.daltenor.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.jalvirix.app.RustCore
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Watchdog that detects unclean core terminations on next launch.
 *
 * The watchdog is role-scoped: the main process and the VPN process each keep
 * their own sentinel file, so a clean stop in one role does not hide an
 * unclean exit in the other.
 */
object NativeSignalWatchdog {

    private const val TAG = "NativeSignalWatchdog"
    private const val SENTINEL_NAME = "rust_core_running.sentinel"
    private const val VPN_SENTINEL_NAME = "rust_core_running.vpn.sentinel"
    private const val CRASH_DIR_NAME = "native_crash_logs"
    /**
     * Set only by markCoreStartingLocked and cleared by markCoreStopped, both under sentinelLock.
     * markCoreStopped deletes this file, not a path rebuilt from the role.
     */
    private var sentinelFile: File? = null
    private val sentinelLock = Any()
    /**
     * start is called on each core start and stop on each clean stop; every queued write passes
     * its token to accepts before touching the file.
     */
    private val samplingGate = SentinelSamplingGate()
    /**
     * One daemon thread runs all memory samples and context updates in the order they are
     * submitted, so two writes to the sentinel never overlap.
     */
    private val contextWriter = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sentinel-context").apply { isDaemon = true }
    }
    /**
     * Holds the token returned by the most recent samplingGate.start. It is read without the lock
     * by currentSamplingToken and updateSentinelContext, so it is volatile.
     */
    @Volatile private var samplingToken: Long = 0L
    /**
     * Elapsed-realtime of the last memory sample that was stored. Reset to 0 on each core start
     * and passed to SentinelSampling.isDue.
     */
    @Volatile private var lastMemorySampleElapsedMs = 0L
    private val previousCrashChecked = HashSet<ProcessRole>()

    /**
     * The VPN role gets its own file; every other role shares the main sentinel name.
     */
    fun sentinelName(role: ProcessRole): String =
        if (role == ProcessRole.VPN) VPN_SENTINEL_NAME else SENTINEL_NAME

    private fun sentinelFor(context: Context, role: ProcessRole): File =
        File(context.filesDir, sentinelName(role))

    /**
     * The lock file sits beside the sentinel with a ".lock" suffix, for example
     * "rust_core_running.vpn.sentinel.lock".
     */
    private fun sentinelLockFileFor(context: Context, role: ProcessRole): File =
        File(context.filesDir, "${sentinelName(role)}.lock")

    /**
     * Callers pass this value to refreshNativeMemory, so a sample can be checked against the
     * session that was active when it was requested.
     */
    fun currentSamplingToken(): Long = samplingToken

    /**
     * Runs at most once per role in each process. Only the VPN role takes the file lock, because
     * the UI process can reconcile the same VPN sentinel through checkVpnSentinelFromUi.
     */
    @Synchronized
    fun checkPreviousCrash(
        context: Context,
        role: ProcessRole = ProcessRole.current(context),
    ) {
        // The role is recorded before the check runs, so a check that fails is not retried in this
        // process.
        if (!previousCrashChecked.add(role)) return
        if (role == ProcessRole.VPN) {
            ProcessFileLock.withLock(sentinelLockFileFor(context, role)) {
                checkSentinelLocked(context, role)
            }
        } else {
            checkSentinelLocked(context, role)
        }
    }

    /**
     * Calls the VPN process-liveness predicate only while holding the VPN
     * sentinel lock.
     */
    fun checkVpnSentinelFromUi(context: Context, vpnProcessAlive: () -> Boolean) {
        // Fast path: without a sentinel there is nothing to reconcile, so skip the lock.
        val sentinel = sentinelFor(context, ProcessRole.VPN)
        if (!sentinel.exists()) return
        ProcessFileLock.withLock(sentinelLockFileFor(context, ProcessRole.VPN)) {
            // A clean disconnect may remove the sentinel between the cheap
            // fast-path check and acquiring the cross-process file lock.
            // Re-check under the lock before calling the liveness predicate.
            if (sentinel.exists() && !vpnProcessAlive()) {
                checkSentinelLocked(context, ProcessRole.VPN)
            }
        }
    }

    /**
     * Any exception is swallowed, which leaves the sentinel in place for a later launch. The
     * caller must already hold the role's file lock when the role needs one.
     */
    private fun checkSentinelLocked(context: Context, role: ProcessRole) {
        try {
            val file = sentinelFor(context, role)
            if (!file.exists()) return

            val wallNow = System.currentTimeMillis()
            // May return null for a missing or unreadable body; every field below then falls back
            // to a default.
            val sentinelJson = SentinelFileUpdates.read(file)
            // Fall back to the file mtime when the sentinel has no usable start timestamp.
            val wallStarted = sentinelJson?.optLong("started_at_ms")
                ?.takeIf { it > 0L }
                ?: file.lastModified()

            // getHistoricalProcessExitReasons exists only from API 30, so older devices always
            // produce a sentinel-only report.
            val exit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                findPreviousProcessExit(context, sentinelJson, wallStarted, wallNow)
            } else {
                null
            }

            val wrote = writeSyntheticCrashReport(
                context,
                sentinelJson,
                wallStarted,
                wallNow,
                exit,
                role,
            )
            // The sentinel is deleted only after a report exists. A failed write keeps the
            // evidence for the next check.
            if (wrote) {
                file.delete()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Looks up the exit records of this process name, preferring those with the recorded pid, and
     * lets PreviousProcessExitPolicy pick one inside the session's start..detection window. For
     * example, if the sentinel holds pid 4211 and the OS has no record for it, the 16 most recent
     * records with the same process name go to the policy unfiltered. Any failure returns null.
     */
    private fun findPreviousProcessExit(
        context: Context,
        sentinel: JSONObject?,
        sessionStartedMs: Long,
        sessionEndedBoundMs: Long,
    ): PreviousProcessExit? {
        return try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return null
            // optString gives an empty string for a missing key. Trimming and ifEmpty turn a blank
            // name into null, so the package name is used instead.
            val processName = sentinel?.optString("process_name")
                ?.trim()
                ?.ifEmpty { null }
                ?: context.packageName
            // optInt returns 0 for a missing pid, and takeIf drops it; the exact-pid query is then
            // skipped.
            val recordedPid = sentinel?.optInt("pid")?.takeIf { it > 0 }
            val exactPidExits = recordedPid
                ?.let { am.getHistoricalProcessExitReasons(context.packageName, it, 0) }
                ?.filter { info ->
                    info.pid == recordedPid && info.processName == processName
                }
                .orEmpty()
            val candidates = if (exactPidExits.isNotEmpty()) {
                exactPidExits
            } else {
                am.getHistoricalProcessExitReasons(context.packageName, 0, 16)
                    .filter { it.processName == processName }
            }
            // This narrows only the fallback list, and only when some of its records carry the
            // recorded pid. Otherwise all candidates are kept.
            val scoped = recordedPid?.let { pid ->
                candidates.filter { it.pid == pid }.takeIf { it.isNotEmpty() }
            } ?: candidates
            PreviousProcessExitPolicy.selectForSession(
                scoped.map {
                    PreviousProcessExit(
                        it.timestamp,
                        it.reason,
                        it.status,
                        it.importance,
                        it.pss,
                        it.rss,
                    )
                },
                sessionStartedMs,
                sessionEndedBoundMs,
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks up the exit record of the given PID and process name (API 30+ only).
     */
    internal fun findExitByPid(context: Context, pid: Int, processName: String): PreviousProcessExit? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 0) return null
        return findExitByPidApi30(context, pid, processName)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun findExitByPidApi30(context: Context, pid: Int, processName: String): PreviousProcessExit? {
        return try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return null
            // The first record matching both pid and process name wins.
            val info = am.getHistoricalProcessExitReasons(context.packageName, pid, 0)
                .firstOrNull { exit ->
                    exit.pid == pid && exit.processName == processName
                }
            info?.let {
                PreviousProcessExit(it.timestamp, it.reason, it.status, it.importance, it.pss, it.rss)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Holds the role's file lock so the write cannot interleave with a reconcile of the same
     * sentinel. checkPreviousCrash must run first in each launch, because this write replaces any
     * leftover sentinel.
     */
    fun markCoreStarting(context: Context) {
        val role = ProcessRole.current(context)
        ProcessFileLock.withLock(sentinelLockFileFor(context, role)) {
            markCoreStartingLocked(context, role)
        }
    }

    private fun markCoreStartingLocked(context: Context, role: ProcessRole) {
        try {
            val file = sentinelFor(context, role)
            val now = System.currentTimeMillis()
            val json = JSONObject()
            json.put("started_at_ms", now)
            json.put("pid", android.os.Process.myPid())
            json.put(
                "process_name",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
                else context.packageName,
            )
            json.put("process_role", role.wire)
            // This start-time snapshot is later copied into the report's sentinel_memory_* and
            // sentinel_system_* fields.
            json.put("start_memory", collectMemorySnapshot(context))
            // The file write, the path, the reset sample clock and the new token change together
            // under the lock that refreshNativeMemory also takes when it records a sample time.
            synchronized(sentinelLock) {
                file.writeText(json.toString())
                sentinelFile = file
                lastMemorySampleElapsedMs = 0L
                samplingToken = samplingGate.start()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Closes the gate and deletes the file under sentinelLock. It takes no file lock. If
     * markCoreStarting never succeeded, sentinelFile is null and only the gate is stopped.
     */
    fun markCoreStopped() {
        try {
            synchronized(sentinelLock) {
                samplingGate.stop()
                sentinelFile?.delete()
                sentinelFile = null
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Resolves the path on the calling thread, then samples on contextWriter. The costly memory
     * sampling runs only when SentinelSampling.isDue agrees. Otherwise nativeData is null, and
     * applyNative still receives the current wall time.
     */
    fun refreshNativeMemory(context: Context, token: Long) {
        val role = ProcessRole.current(context)
        val file = sentinelFor(context, role)
        contextWriter.execute {
            try {
                // Drops the task when its token is no longer accepted or when the sentinel is
                // gone, for example after a clean stop.
                if (!samplingGate.accepts(token) || !file.isFile) return@execute
                val nowElapsed = SystemClock.elapsedRealtime()
                val nativeData = if (SentinelSampling.isDue(nowElapsed, lastMemorySampleElapsedMs)) {
                    // In the VPN role, totals across every process of the app's UID are added to
                    // the same sample.
                    collectProcessMemoryDistribution()?.also { memory ->
                        if (role == ProcessRole.VPN) addUidMemory(context, memory)
                    }
                } else {
                    null
                }
                val accepted = SentinelFileUpdates.applyNative(
                    file, sentinelLock, samplingGate, token, nativeData, System.currentTimeMillis(),
                )
                // The sample clock moves only when applyNative accepted real data and the token is
                // still current. A session restarted in the meantime therefore keeps its reset
                // clock of 0.
                if (accepted && nativeData != null) {
                    synchronized(sentinelLock) {
                        if (samplingGate.accepts(token)) {
                            lastMemorySampleElapsedMs = SystemClock.elapsedRealtime()
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The token is captured at call time, so an update queued before a restart or stop is judged
     * against the session it was meant for. It runs after any samples queued earlier.
     */
    fun updateSentinelContext(context: Context, update: JSONObject) {
        val file = sentinelFor(context, ProcessRole.current(context))
        val token = samplingToken
        contextWriter.execute {
            try {
                SentinelFileUpdates.applyDart(
                    file, sentinelLock, samplingGate, token, update, System.currentTimeMillis(),
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Keys copied from the sentinel's memory_distribution into the report with a "sentinel_"
     * prefix. uid_process_count is not listed, so it is never copied.
     */
    private val PROCESS_MEMORY_FIELDS = arrayOf(
        "java_heap_kb",
        "native_heap_kb",
        "code_kb",
        "stack_kb",
        "graphics_kb",
        "private_other_kb",
        "system_kb",
        "total_pss_kb",
        "rss_kb",
        "vm_hwm_kb",
        "uid_total_pss_kb",
        "ui_pss_kb",
    )

    /**
     * Sizes are divided by whole megabytes, so anything under 1 MB becomes 0 and putPositive omits
     * it; 786432 free bytes, for example, yields no key. Without an ActivityManager, memInfo keeps
     * its zero defaults, so system_low_memory is still written as false.
     */
    private fun collectMemorySnapshot(context: Context): JSONObject {
        val runtime = Runtime.getRuntime()
        val json = JSONObject()
        val mb = 1024L * 1024L
        putPositive(json, "runtime_free_mb", runtime.freeMemory() / mb)
        putPositive(json, "runtime_total_mb", runtime.totalMemory() / mb)
        putPositive(json, "runtime_max_mb", runtime.maxMemory() / mb)
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            am?.getMemoryInfo(memInfo)
            putPositive(json, "system_avail_mb", memInfo.availMem / mb)
            putPositive(json, "system_total_mb", memInfo.totalMem / mb)
            putPositive(json, "system_threshold_mb", memInfo.threshold / mb)
            json.put("system_low_memory", memInfo.lowMemory)
        } catch (_: Exception) {
        }
        return json
    }

    /**
     * Zero and negative values are left out, so a missing key means unknown or zero.
     */
    private fun putPositive(json: JSONObject, key: String, value: Long) {
        if (value > 0L) json.put(key, value)
    }

    /**
     * Builds the text stored as the report's stack_trace. With an exit record, dumps modified
     * within 60 s of the exit time match: for an exit at 1000000 ms, a file at 1045000 matches and
     * one at 1070000 does not. The result is capped at 4096 characters.
     */
    private fun collectNativeCrashHints(
        context: Context,
        anchorMs: Long,
        sessionStartedMs: Long,
        exit: PreviousProcessExit?,
    ): String {
        val hints = StringBuilder()
        try {
            val nfxDir = File(context.filesDir, CoreRuntimeBootstrap.RUST_CRASH_DIR_NAME)
            if (nfxDir.exists()) {
                // Without an exit record the anchor is only the detection time, so any dump
                // written since the session started matches.
                val rustCrashes = nfxDir.listFiles { f ->
                    (f.name.startsWith("rust-panic-") || f.name.startsWith("signal-crash-")) &&
                        if (exit != null) kotlin.math.abs(f.lastModified() - anchorMs) < 60_000
                        else f.lastModified() in sessionStartedMs..anchorMs
                }
                if (!rustCrashes.isNullOrEmpty()) {
                    hints.appendLine(
                        "[Rust crash dump available — see uploadPendingRustCrashes for full backtrace. " +
                            "Files: ${rustCrashes.joinToString(", ") { it.name }}]",
                    )
                }
            }
        } catch (_: Exception) {}

        if (exit != null) {
            hints.appendLine(
                "[Android process exit: reason=${PreviousProcessExitPolicy.reasonLabel(exit.reasonCode)}, " +
                    "status=${exit.status}, pss_kb=${exit.pssKb}, rss_kb=${exit.rssKb}]",
            )
        }

        try {
            // This call runs in the process doing the detection, not in the one that exited.
            val lastError = RustCore.lastError()
            if (!lastError.isNullOrBlank()) {
                hints.appendLine("[Last Rust error: $lastError]")
            }
        } catch (_: Exception) {}

        // The disclaimer appears only when no dump, exit record or last error was found.
        if (hints.isEmpty()) {
            hints.appendLine(
                "[No authoritative process-exit record or matching Rust crash dump was available. " +
                    "The sentinel proves only that the previous process ended before a confirmed Core stop; " +
                    "it does not by itself distinguish a native crash, OS kill, power loss, or force stop.]",
            )
        }

        return hints.toString().take(4096)
    }

    /**
     * Returns true when a report was written or a non-empty one already exists, and false on any
     * failure, so the caller knows whether to delete the sentinel.
     */
    private fun writeSyntheticCrashReport(
        context: Context,
        sentinel: JSONObject?,
        sessionStartedMs: Long,
        nowMs: Long,
        exit: PreviousProcessExit?,
        role: ProcessRole,
    ): Boolean {
        try {
            val crashDir = File(context.filesDir, CRASH_DIR_NAME)
            // A failed mkdirs throws through error(), and the catch below turns that into false.
            if (!crashDir.exists() && !crashDir.mkdirs()) {
                error("Unable to create native crash directory")
            }

            // The exit timestamp, when known, anchors the report time, the dump matching and the
            // file name. The same exit therefore always maps to the same report file.
            val crashMs = exit?.timestampMs ?: nowMs
            val reason = exit?.let { PreviousProcessExitPolicy.reasonLabel(it.reasonCode) } ?: "unavailable"
            // A null class is omitted from the report rather than written as null.
            val killClass = PreviousProcessExitPolicy.killClass(exit?.reasonCode, exit?.status ?: 0)
            val memoryAtStart = sentinel?.optJSONObject("start_memory")
            val memoryAtDetection = collectMemorySnapshot(context)

            val report = JSONObject()
            report.put("crash_type", PreviousProcessExitPolicy.crashType(exit?.reasonCode, exit?.status ?: 0))
            if (killClass != null) {
                report.put("kill_class", killClass)
            }
            report.put("exception_class", "PreviousProcessExit")
            report.put("process_role", role.wire)
            report.put("core_host_mode", coreHostModeFor(role))
            report.put(
                "error_message",
                "Previous process ended while the Rust core sentinel was active " +
                    "(reason=$reason).",
            )
            report.put("stack_trace", collectNativeCrashHints(context, crashMs, sessionStartedMs, exit))
            report.put("thread_name", "process")
            report.put("thread_id", -1)
            // Timestamps are stored in whole seconds by integer division.
            report.put("timestamp", crashMs / 1000)
            report.put("session_started_at", sessionStartedMs / 1000)
            report.put(
                "exit_time_source",
                if (exit != null) "application_exit_info" else "next_process_observation_upper_bound",
            )
            report.put(
                "detection_method",
                if (exit != null) "sentinel_plus_application_exit_info" else "sentinel_only",
            )
            report.put(
                "os_version",
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            )
            report.put("sdk_int", Build.VERSION.SDK_INT)
            report.put("android_release", Build.VERSION.RELEASE ?: "")
            report.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            report.put("manufacturer", Build.MANUFACTURER ?: "unknown")
            report.put("brand", Build.BRAND ?: "unknown")
            report.put(
                "rom",
                AndroidRomDetector.detect(
                    Build.DISPLAY,
                    Build.VERSION.INCREMENTAL,
                    Build.FINGERPRINT,
                ),
            )
            val runtimeContext = sentinel?.optJSONObject("runtime_context")
            if (runtimeContext != null) {
                val updatedAt = runtimeContext.optLong("updated_at_ms")
                if (updatedAt > 0) {
                    // Ages are measured from the crash time and clamped at zero. An update stamped
                    // 10000 with crashMs 9000 gives 0, not -1000.
                    report.put("sentinel_context_age_ms", (crashMs - updatedAt).coerceAtLeast(0))
                }
                val dartUpdatedAt = runtimeContext.optLong("dart_updated_at_ms")
                if (dartUpdatedAt > 0) {
                    report.put("sentinel_dart_context_age_ms", (crashMs - dartUpdatedAt).coerceAtLeast(0))
                }
                if (runtimeContext.has("tunnel_connected")) {
                    report.put("sentinel_tunnel_connected", runtimeContext.optBoolean("tunnel_connected"))
                }
                // optString returns an empty string for missing keys, so absent values are
                // skipped.
                listOf("protocol", "route_mode", "tunnel_mode").forEach { key ->
                    runtimeContext.optString(key).takeIf { it.isNotEmpty() }?.let {
                        report.put("sentinel_$key", it)
                    }
                }
                // Breadcrumbs are capped at 2048 characters.
                runtimeContext.optString("breadcrumbs")
                    .takeIf { it.isNotEmpty() }
                    ?.let { report.put("sentinel_breadcrumbs", it.take(2048)) }
            }
            report.put("device_abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown")
            report.put("platform", "android")
            // These values come from the detecting process at detection time, not from the process
            // that exited.
            putPositive(report, "memory_free_mb", memoryAtDetection.optLong("runtime_free_mb"))
            putPositive(report, "memory_total_mb", memoryAtDetection.optLong("runtime_total_mb"))
            putPositive(report, "memory_max_mb", memoryAtDetection.optLong("runtime_max_mb"))
            putPositive(report, "system_avail_mb", memoryAtDetection.optLong("system_avail_mb"))
            putPositive(report, "system_total_mb", memoryAtDetection.optLong("system_total_mb"))
            putPositive(report, "system_threshold_mb", memoryAtDetection.optLong("system_threshold_mb"))
            report.put("system_low_memory", memoryAtDetection.optBoolean("system_low_memory"))
            // The raw exit fields are written only when a platform record was matched.
            if (exit != null) {
                report.put("process_exit_reason", reason)
                report.put("process_exit_reason_code", exit.reasonCode)
                report.put("process_exit_status", exit.status)
                report.put("process_exit_importance", exit.importance)
                putPositive(report, "process_exit_pss_kb", exit.pssKb)
                putPositive(report, "process_exit_rss_kb", exit.rssKb)
            }
            // Memory recorded when the session started; never a crash-time sample.
            if (memoryAtStart != null) {
                putPositive(report, "sentinel_memory_free_mb", memoryAtStart.optLong("runtime_free_mb"))
                putPositive(report, "sentinel_memory_total_mb", memoryAtStart.optLong("runtime_total_mb"))
                putPositive(report, "sentinel_memory_max_mb", memoryAtStart.optLong("runtime_max_mb"))
                putPositive(report, "sentinel_system_avail_mb", memoryAtStart.optLong("system_avail_mb"))
                putPositive(report, "sentinel_system_total_mb", memoryAtStart.optLong("system_total_mb"))
                putPositive(report, "sentinel_system_threshold_mb", memoryAtStart.optLong("system_threshold_mb"))
                report.put(
                    "sentinel_system_low_memory",
                    memoryAtStart.optBoolean("system_low_memory"),
                )
            }
            // Holds the last stored periodic sample. Each value may be a number or a numeric
            // string; unparsable or non-positive values are skipped.
            val processMemory = sentinel?.optJSONObject("memory_distribution")
            if (processMemory != null) {
                val sampledAt = processMemory.optLong("sampled_at_ms")
                if (sampledAt > 0) {
                    report.put("sentinel_memory_sample_age_ms", (crashMs - sampledAt).coerceAtLeast(0))
                }
                for (field in PROCESS_MEMORY_FIELDS) {
                    val raw = processMemory.opt(field)
                    val value = when (raw) {
                        is Number -> raw.toLong()
                        is String -> raw.toLongOrNull()
                        else -> null
                    } ?: continue
                    if (value > 0L) {
                        report.put("sentinel_$field", value)
                    }
                }
            }
            try {
                // The version is read from the package installed at detection time.
                val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                report.put("app_version", pi.versionName ?: "")
            } catch (_: Exception) {}

            val reportFile = File(crashDir, reportFileName(crashMs, role))
            // An existing non-empty report counts as success, so the sentinel is deleted without
            // rewriting the file.
            if (reportFile.isFile && reportFile.length() > 0L) return true
            // Write to a temporary file first and rename so readers never see a partial report.
            val temporary = File(crashDir, "${reportFile.name}.tmp")
            temporary.writeText(report.toString())
            // If the rename fails, the temporary file is removed and the method returns false,
            // which keeps the sentinel.
            if (!temporary.renameTo(reportFile)) {
                temporary.delete()
                error("Unable to publish native crash report atomically")
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * VPN role maps to "split"; every other role maps to "single".
     */
    fun coreHostModeFor(role: ProcessRole): String =
        if (role == ProcessRole.VPN) "split" else "single"

    /**
     * For example, timestamp 12345 in the VPN role gives "crash_12345_watchdog-vpn.json".
     */
    fun reportFileName(timestampMs: Long, role: ProcessRole): String =
        if (role == ProcessRole.VPN) "crash_${timestampMs}_watchdog-vpn.json"
        else "crash_${timestampMs}_watchdog.json"

    /** Read current process PSS from Debug.MemoryInfo + /proc/self/status */
    private fun collectProcessMemoryDistribution(): JSONObject? {
        val now = System.currentTimeMillis()
        val json = JSONObject()
        // Debug.MemoryInfo totalPss
        try {
            val memInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(memInfo)
            // From API 23 the breakdown is read through getMemoryStat strings, and it is copied
            // only when the summary total PSS is positive. Older versions use the totalPss,
            // nativePss, dalvikPss and otherPss fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val fields = mapOf(
                        "summary.java-heap" to "java_heap_kb",
                        "summary.native-heap" to "native_heap_kb",
                        "summary.code" to "code_kb",
                        "summary.stack" to "stack_kb",
                        "summary.graphics" to "graphics_kb",
                        "summary.private-other" to "private_other_kb",
                        "summary.system" to "system_kb",
                        "summary.total-pss" to "total_pss_kb",
                    )
                    val totalProcessPss = memInfo.getMemoryStat("summary.total-pss")
                        ?.toLongOrNull()
                        ?: 0L
                    if (totalProcessPss > 0L) {
                        for ((key, outKey) in fields) {
                            memInfo.getMemoryStat(key)
                                ?.toLongOrNull()
                                ?.takeIf { it > 0L }
                                ?.let { json.put(outKey, it) }
                        }
                    }
                } catch (_: Throwable) {
                    // A failing stat lookup only skips the breakdown; RSS below is still sampled.
                }
            } else {
                try {
                    if (memInfo.totalPss > 0) {
                        json.put("total_pss_kb", memInfo.totalPss)
                        putPositive(json, "native_heap_kb", memInfo.nativePss.toLong())
                        putPositive(json, "java_heap_kb", memInfo.dalvikPss.toLong())
                        putPositive(json, "private_other_kb", memInfo.otherPss.toLong())
                    }
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
        // RSS from /proc/self/status
        try {
            val statusText = File("/proc/self/status").readText()
            // VmRSS and VmHWM are parsed in kilobytes by SentinelSampling.parseStatusKb. A failed
            // read only drops these two keys.
            SentinelSampling.parseStatusKb(statusText, "VmRSS")?.let { json.put("rss_kb", it) }
            SentinelSampling.parseStatusKb(statusText, "VmHWM")?.let { json.put("vm_hwm_kb", it) }
        } catch (_: Exception) {}
        // Checked before the timestamp is added, so a sample with no memory values is returned as
        // null.
        if (json.length() == 0) return null
        json.put("sampled_at_ms", now)
        return json
    }

    /** UID-level memory via ActivityManager */
    private fun addUidMemory(context: Context, json: JSONObject) {
        try {
            // Sums totalPss over running processes with this UID. Results are matched to processes
            // by index, and a missing entry counts as 0. ui_pss_kb is taken from the process named
            // after the package. For example, PSS values of 120000 and 80000 give uid_total_pss_kb
            // 200000, and ui_pss_kb 120000 when the first process is the main one.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            val myUid = android.os.Process.myUid()
            // Filter to our UID, collect PIDs, then query their memory.
            val procs = am.runningAppProcesses?.filter { it.uid == myUid } ?: return
            if (procs.isEmpty()) return
            val pids = procs.map { it.pid }
            val memInfos = am.getProcessMemoryInfo(pids.toIntArray())
            var uidTotalPss = 0L
            var uiPss = 0L
            for ((i, proc) in procs.withIndex()) {
                val pss = memInfos.getOrNull(i)?.totalPss?.toLong() ?: 0L
                uidTotalPss += pss
                if (proc.processName == context.packageName) {
                    uiPss = pss
                }
            }
            if (uidTotalPss > 0) json.put("uid_total_pss_kb", uidTotalPss)
            if (uiPss > 0) json.put("ui_pss_kb", uiPss)
            // The process count is written even when every PSS value was zero.
            json.put("uid_process_count", procs.size)
        } catch (_: Throwable) {
        }
    }
}
