package com.daltenor.app

import android.content.Context
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.SnapshotMutationResult
import org.json.JSONObject
import java.io.File

/**
 * The persisted session a headless start restores: one JSON file in `filesDir`, written through a
 * temp file and a rename under a cross-process file lock. A missing or malformed file loads as
 * null.
 */
object SessionSnapshotStore {
    private const val NAME = "core_host_session_snapshot.json"
    private const val VERSION = 1

    fun exists(context: Context): Boolean = fileFor(context).isFile

    fun load(context: Context): SessionSnapshot? {
        val file = fileFor(context)
        return ProcessFileLock.withLock(lockFileFor(file)) { readLocked(file) }
    }

    fun save(context: Context, snapshot: SessionSnapshot): Boolean {
        val file = fileFor(context)
        return ProcessFileLock.withLock(lockFileFor(file)) { writeLocked(file, snapshot) }
    }

    /** MISSING when there is no snapshot; a present file that cannot be read or rewritten FAILED. */
    fun markUserStopped(context: Context, userStopped: Boolean): SnapshotMutationResult {
        val file = fileFor(context)
        return ProcessFileLock.withLock(lockFileFor(file)) {
            if (!file.exists()) return@withLock SnapshotMutationResult.MISSING
            val snapshot = readLocked(file) ?: return@withLock SnapshotMutationResult.FAILED
            if (writeLocked(file, snapshot.copy(userStopped = userStopped))) {
                SnapshotMutationResult.UPDATED
            } else {
                SnapshotMutationResult.FAILED
            }
        }
    }

    /** A missing file counts as MISSING; otherwise UPDATED only if the file is gone afterwards. */
    fun clear(context: Context): SnapshotMutationResult {
        val file = fileFor(context)
        return ProcessFileLock.withLock(lockFileFor(file)) {
            try {
                if (!file.exists()) return@withLock SnapshotMutationResult.MISSING
                if (file.delete() && !file.exists()) return@withLock SnapshotMutationResult.UPDATED
            } catch (e: Exception) {
            }
            SnapshotMutationResult.FAILED
        }
    }

    private fun fileFor(context: Context): File = File(context.filesDir, NAME)

    private fun lockFileFor(file: File): File = File(file.parentFile, "${file.name}.lock")

    private fun readLocked(file: File): SessionSnapshot? {
        return try {
            if (!file.isFile) return null
            SessionSnapshotPayload.decode(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    private fun writeLocked(file: File, snapshot: SessionSnapshot): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val json = SessionSnapshotPayload.encode(snapshot, VERSION).toString()
            // Temp file plus rename keeps a partial write from replacing the snapshot. If the
            // rename fails, it writes the target directly.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(file)) {
                tmp.delete()
                file.writeText(json)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
