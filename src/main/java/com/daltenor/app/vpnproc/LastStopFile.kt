/*
 * Keeps one JSON stop record next to a sibling ".lock" file. Each public read, write, clear and
 * block check takes that lock through ProcessFileLock and then calls the private *Locked helpers,
 * which expect the lock to be held already. A write goes to a temp file and is renamed into place,
 * falls back to a direct write if the rename fails, and then re-reads the file to confirm the
 * result.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.ProcessFileLock
import org.json.JSONObject
import java.io.File

/**
 * The `core_host_last_stop.json` file: a host-local record of the reason a tunnel lifetime
 * ended and whether restore is blocked. Reads are defensive — a missing or malformed file
 * reads as null.
 */
object LastStopFile {
    const val NAME = "core_host_last_stop.json"
    /**
     * Matched as a suffix of the reason, so a reason such as "core_snapshot_failed" blocks
     * restore.
     */
    private const val SNAPSHOT_FAILED = "_snapshot_failed"

    fun read(file: File): JSONObject? = ProcessFileLock.withLock(lockFileFor(file)) {
        readLocked(file)
    }

    fun write(file: File, reason: String, atMillis: Long): Boolean =
        ProcessFileLock.withLock(lockFileFor(file)) {
            writeLocked(file, reason, atMillis)
        }

    fun clear(file: File): Boolean =
        ProcessFileLock.withLock(lockFileFor(file)) {
            try {
                // A missing file counts as cleared; a delete that fails or throws returns false.
                if (!file.exists()) return@withLock true
                if (file.delete() && !file.exists()) return@withLock true
            } catch (e: Exception) {
            }
            false
        }

    /**
     * Restore is blocked by a present but unreadable file, an explicit flag, or a
     * snapshot-failure reason; read under the same lock as mutations.
     */
    fun isRestoreBlocked(file: File): Boolean =
        ProcessFileLock.withLock(lockFileFor(file)) {
            val marker = readLocked(file)
            // && binds tighter than ||, so the first test is (file present AND unreadable).
            file.isFile && marker == null ||
                marker?.optBoolean("restore_blocked", false) == true ||
                marker?.optString("reason").orEmpty().endsWith(SNAPSHOT_FAILED)
        }

    private fun lockFileFor(file: File): File =
        File(file.parentFile, "${file.name}.lock")

    private fun readLocked(file: File): JSONObject? {
        return try {
            if (!file.isFile) return null
            val json = JSONObject(file.readText())
            // A record with no reason reads as null, so a file holding {} counts as unreadable and
            // blocks restore. The returned copy keeps only these three keys, and at_ms defaults to
            // 0.
            if (json.optString("reason").isEmpty()) return null
            JSONObject()
                .put("reason", json.optString("reason"))
                .put("at_ms", json.optLong("at_ms", 0L))
                .put("restore_blocked", json.optBoolean("restore_blocked", false))
        } catch (e: Exception) {
            null
        }
    }

    private fun writeLocked(file: File, reason: String, atMillis: Long): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val previous = readLocked(file)
            // A present file that fails to parse, or that has no reason, makes the new record
            // blocked too.
            val existingUnreadable = file.isFile && previous == null
            // A block, once recorded, carries over into every later write.
            val restoreBlocked = existingUnreadable ||
                previous?.optBoolean("restore_blocked", false) == true ||
                previous?.optString("reason").orEmpty().endsWith(SNAPSHOT_FAILED) ||
                reason.endsWith(SNAPSHOT_FAILED)
            val json = JSONObject()
                .put("reason", reason)
                .put("at_ms", atMillis)
                .put("restore_blocked", restoreBlocked)
                .toString()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(file)) {
                tmp.delete()
                file.writeText(json)
            }
            // Success requires the re-read record to match all three values; a mismatch or
            // exception returns false, even if the file was already replaced.
            val committed = readLocked(file)
            committed?.optString("reason") == reason &&
                committed.optLong("at_ms") == atMillis &&
                committed.optBoolean("restore_blocked", false) == restoreBlocked
        } catch (e: Exception) {
            false
        }
    }
}
