/*
 * Records uncaught exceptions as JSON files in a private directory under the app's files dir, and
 * lets callers list and delete them afterwards. install creates the directory, caches version info
 * and sets a default uncaught-exception handler that writes a file, then passes the crash on to
 * the handler that was there before. Each write prunes older files, redacts messages and stack
 * traces, and goes through a temp file. The read and delete functions fall back to the same
 * directory path when install has not run in this process, so they still find files left by an
 * earlier one.
 */
package com.daltenor.app

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject

/**
 * Writes uncaught exceptions locally as JSON crash files.
 * Diagnostics are saved at the Java/Kotlin layer before the process goes down,
 * and can be read back and deleted later.
 */
object NativeCrashHandler {
    private const val TAG = "NativeCrashHandler"
    private const val CRASH_DIR_NAME = "native_crash_logs"
    /**
     * Cap per count group; cleanup runs before each write so that the new file brings the group
     * back up to this number.
     */
    private const val MAX_CRASH_FILES = 10
    /**
     * Null until install succeeds; writeCrashFile returns without writing anything while it is
     * null.
     */
    private var crashDir: File? = null
    /**
     * Handler that was in place when install ran; it receives every crash after the record is
     * written.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Set only at the end of a successful install, so an install that throws part-way can be
     * retried by a later call.
     */
    @Volatile private var installed = false
    /**
     * Admits only a bare file name with no path separator, so an id checked against it stays
     * inside the crash directory.
     */
    private val CRASH_FILE_ID = Regex("^crash_[0-9]+(?:_[A-Za-z0-9-]+)?\\.json$")
    /**
     * VPN-role crashes get a _vpn file suffix, and cleanup in that role counts only those files.
     */
    @Volatile private var processRole: ProcessRole = ProcessRole.UI
    /**
     * Copied into each record; it stays "single" unless install is given another value.
     */
    @Volatile private var coreHostMode: String = "single"
    @Volatile private var cachedVersionName: String = ""
    @Volatile private var cachedVersionCode: String = ""

    /**
     * Clean up old crash files beyond [MAX_CRASH_FILES] in the given crash directory.
     */
    private fun cleanupOldFiles(dir: File, role: ProcessRole) {
        try {
            // A VPN-role process counts only _vpn files, while any other role counts every crash
            // file, VPN ones included.
            val files = dir.listFiles { f ->
                f.name.startsWith("crash_") &&
                    f.name.endsWith(".json") &&
                    (role != ProcessRole.VPN || f.name.endsWith("_vpn.json"))
            } ?: return
            // With 12 matching files, 12 - 10 + 1 = 3 of the oldest go, leaving 9 so the file
            // about to be written makes 10.
            if (files.size >= MAX_CRASH_FILES) {
                // Delete oldest-first by modification time.
                val sorted = files.sortedBy { it.lastModified() }
                val toDelete = sorted.take(files.size - MAX_CRASH_FILES + 1)
                for (f in toDelete) {
                    f.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    // 4KB truncation limit for stack traces
    private fun getStackTraceString(e: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.flush()
        val full = sw.toString()
        // A 5000-char trace keeps its first 4096 chars plus the 14-char marker.
        return if (full.length > 4096) {
            full.substring(0, 4096) + "...[truncated]"
        } else {
            full
        }
    }

    private fun handleUncaughtException(context: Context, thread: Thread, e: Throwable) {
        try {
            writeCrashFile(context, thread, e)
        } catch (_: Exception) {
            // suppress
        } finally {
            // The finally block hands the crash to the previous handler even when writing the
            // record throws, so the usual crash handling still follows; with no previous handler
            // nothing more happens here.
            defaultHandler?.uncaughtException(thread, e)
        }
    }

    /**
     * Best-effort PII redaction applied before persisting crash data to disk.
     */
    private fun sanitize(value: String): String {
        // Replacements run in order, e.g. "/data/user/10/com.example.app/files" becomes
        // "/data/user/0/<PKG>/files", and "token=abc123" becomes "<REDACTED>" with the key name
        // removed as well.
        return value
            .replace(Regex("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"), "<EMAIL>")
            .replace(Regex("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b"), "<IP>")
            .replace(Regex("/data/user/\\d+/[^/]+"), "/data/user/0/<PKG>")
            .replace(Regex("(?:token|key|password|secret|credential|auth|bearer)[\\s]*[=:]\\s*\\S+", RegexOption.IGNORE_CASE), "<REDACTED>")
            .replace(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE), "<UUID>")
    }

    private fun writeCrashFile(context: Context, thread: Thread, e: Throwable) {
        // Before install there is no directory, so the crash goes unrecorded.
        val dir = crashDir ?: return
        val role = processRole
        cleanupOldFiles(dir, role)

        val json = JSONObject().apply {
            put("crash_type", "native_uncaught_exception")
            put("exception_class", e.javaClass.name)
            put("error_message", sanitize(e.message ?: ""))
            put("stack_trace", sanitize(getStackTraceString(e)))
            put("thread_name", thread.name)
            put("thread_id", thread.id)
            // Seconds here, while the file name uses milliseconds from a separate clock read
            // further down.
            put("timestamp", System.currentTimeMillis() / 1000)
            put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("device_abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "unknown")
            // Cached at install time; empty if the package info could not be read.
            put("app_version", cachedVersionName)
            put("build_number", cachedVersionCode)
            put("platform", "android")
            put("process_role", role.wire)
            put("core_host_mode", coreHostMode)

            val runtime = Runtime.getRuntime()
            // Integer division of bytes by 1048576, e.g. 268435456 bytes gives 256 and any
            // remainder is dropped.
            put("memory_free_mb", runtime.freeMemory() / 1048576)
            put("memory_total_mb", runtime.totalMemory() / 1048576)
            put("memory_max_mb", runtime.maxMemory() / 1048576)

            // VPN state, if it can be queried.
            try {
                // Guarded so that a failure while reading VPN state leaves out only this field and
                // not the whole record.
                put("vpn_connected", RelayVpnService.isVpnRunning())
            } catch (_: Exception) {
            }

            // Include cause chain if present (sanitized)
            val causeChain = mutableListOf<String>()
            var cause = e.cause
            var depth = 0
            // At most five causes are listed, which also ends the loop on a cause chain that
            // points back to itself.
            while (cause != null && depth < 5) {
                causeChain.add("${cause.javaClass.name}: ${sanitize(cause.message ?: "")}")
                cause = cause.cause
                depth++
            }
            if (causeChain.isNotEmpty()) {
                // Outermost cause first, e.g. "A: x <- B: y".
                put("cause_chain", causeChain.joinToString(" <- "))
            }
        }

        val timestamp = System.currentTimeMillis()
        val file = File(dir, crashFileName(timestamp, role))
        // The ".tmp" name does not end in ".json", so cleanup and the readers skip a half-written
        // file.
        val tempFile = File(dir, "${file.name}.tmp")
        // Write to a temp file first, then rename it into place
        tempFile.writeText(json.toString())
        // If the rename fails, the temp copy is removed and the same JSON is written straight to
        // the final name.
        if (!tempFile.renameTo(file)) {
            tempFile.delete()
            file.writeText(json.toString())
        }
    }

    /**
     * e.g. timestamp 123 in the VPN role gives "crash_123_vpn.json", a name that CRASH_FILE_ID
     * accepts.
     */
    fun crashFileName(timestamp: Long, role: ProcessRole): String =
        if (role == ProcessRole.VPN) {
            "crash_${timestamp}_vpn.json"
        } else {
            "crash_${timestamp}.json"
        }

    fun deleteAllCrashLogs(context: Context) {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        if (!dir.exists()) return
        // Only names starting "crash_" and ending ".json" are removed, so stray ".tmp" files
        // remain.
        val files = dir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".json") } ?: return
        for (f in files) {
            try { f.delete() } catch (_: Exception) {}
        }
    }

    fun deleteCrashLog(context: Context, timestamp: Long): Boolean {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        // Builds only the suffix-free name, so a VPN-role file is never matched through this
        // overload.
        val file = File(dir, "crash_$timestamp.json")
        return if (file.exists()) file.delete() else false
    }

    /**
     * Install the global UncaughtExceptionHandler.
     */
    @Synchronized
    fun install(
        context: Context,
        role: ProcessRole = ProcessRole.current(context),
        coreHostMode: String? = null
    ) {
        // Role and mode are updated on every call, even after the handler is installed; everything
        // below runs only once.
        processRole = role
        coreHostMode?.let { this.coreHostMode = it }
        try {
            // @Synchronized keeps two concurrent first calls from both saving and replacing the
            // default handler.
            if (installed) return
            val dir = File(context.filesDir, CRASH_DIR_NAME)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            crashDir = dir
            try {
                val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                cachedVersionName = pi.versionName ?: ""
                // longVersionCode needs API 28 (P); older releases read the int versionCode.
                cachedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION") pi.versionCode.toString()
                }
            } catch (_: Exception) {
                // Best-effort; cached values stay empty.
            }
            // Saved before replacing it so each crash can be forwarded to it.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The lambda keeps the context given to the first successful install.
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                handleUncaughtException(context, thread, e)
            }
            installed = true
        } catch (_: Exception) {
        }
    }

    fun isValidCrashFileId(id: String): Boolean = CRASH_FILE_ID.matches(id)

    fun readPendingCrashLogEntries(context: Context): List<Map<String, String>> {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        if (!dir.exists()) return emptyList()
        // Filtering by the id pattern means every returned id is accepted by
        // deleteCrashLog(context, id).
        val files = dir.listFiles { file -> isValidCrashFileId(file.name) } ?: return emptyList()
        // Oldest first by modification time.
        return files.sortedBy { it.lastModified() }.mapNotNull { file ->
            try {
                mapOf("id" to file.name, "payload" to file.readText())
            } catch (_: Exception) {
                // Unreadable file, skip
                null
            }
        }
    }

    fun readPendingCrashLogs(context: Context): List<String> {
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        if (!dir.exists()) return emptyList()
        // Looser filter than the entries variant: any "crash_*.json" name is read.
        val files = dir.listFiles { f ->
            f.name.startsWith("crash_") && f.name.endsWith(".json")
        } ?: return emptyList()
        return files.sortedBy { it.lastModified() }.mapNotNull { file ->
            try {
                file.readText()
            } catch (_: Exception) {
                // Unreadable file, skip
                null
            }
        }
    }

    fun deleteCrashLog(context: Context, id: String): Boolean {
        // Ids that fail the pattern, such as ones with a path separator, are refused before any
        // file is touched.
        if (!isValidCrashFileId(id)) return false
        val dir = crashDir ?: File(context.filesDir, CRASH_DIR_NAME)
        val file = File(dir, id)
        if (!file.exists()) {
            // A missing file counts as already deleted, so repeating the call still returns true.
            return true
        }
        // A directory carrying a valid-looking name returns false and is left in place.
        return file.isFile && file.delete()
    }
}
