package com.daltenor.app.vpnproc

import com.daltenor.app.ProcessFileLock
import com.daltenor.app.corehost.PayloadPipe
import org.json.JSONObject
import java.io.File

/**
 * Persistent kill-switch marker. The marker file records whether the switch was engaged by a
 * remote assertion or by the host itself, plus an optional owner; every mutation runs under a
 * cross-process file lock.
 */
class KillSwitchLatch(
    private val file: File,
    /** When false the latch never engages. */
    private val enabled: Boolean = true,
) {
    /**
     * A sibling lock file, so every process using the same marker path contends on one lock.
     */
    private val lockFile = File(file.parentFile, "${file.name}.lock")

    data class Marker(val source: Source, val owner: String?)

    enum class Source(val wire: String) {
        /** Engaged by an explicit remote assertion. */
        REMOTE("remote"),

        /** Engaged by the host itself; a REMOTE-scoped release cannot clear it. */
        HOST_LOCAL("host_local"),
    }

    @Synchronized
    fun engage(
        nowEpochMillis: Long,
        source: Source = Source.HOST_LOCAL,
        owner: String? = null,
    ) {
        if (!enabled) return
        ProcessFileLock.withLock(lockFile) {
            val existing = read()
            // A HOST_LOCAL marker is never replaced. A same-source engage is a no-op when no owner
            // is given or the owner matches, which keeps the original at_ms. A HOST_LOCAL engage
            // does replace a REMOTE marker.
            if (existing != null && (
                    existing.source == Source.HOST_LOCAL
                        || (existing.source == source && (owner == null || existing.owner == owner))
                    )
            ) {
                return@withLock
            }
            val json = JSONObject()
                .put("engaged", true)
                .put("at_ms", nowEpochMillis)
                .put("source", source.wire)
                .also { if (owner != null) it.put("owner", owner) }
                .toString()
            // Writes a temp file, then renames it, so readers never see partial JSON. If the
            // rename fails, it falls back to a direct write.
            try {
                file.parentFile?.mkdirs()
                val tmp = File(file.parentFile, "${file.name}.tmp")
                tmp.writeText(json)
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    file.writeText(json)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reconcile one observed kill-switch state into the latch. Engaged true → engage at
     * [nowEpochMillis] with [owner]: remote contenders may refresh their owner, but a
     * HOST_LOCAL marker is never overwritten. Engaged false → release only when
     * [releaseWhenOff] is asserted; [clearScope] governs the remote/host_local boundary.
     */
    fun observe(
        statusJson: String?,
        releaseWhenOff: Boolean,
        nowEpochMillis: Long,
        clearScope: ReleaseScope = ReleaseScope.ANY,
        owner: String? = null,
    ) {
        // null covers a missing or unparseable status and an absent key; the latch is left
        // untouched.
        when (statusEngaged(statusJson)) {
            // The source comes from the status itself: a kill_switch_policy object makes it
            // REMOTE.
            true -> engage(nowEpochMillis, statusSource(statusJson), owner)
            false -> if (releaseWhenOff) release(clearScope)
            null -> Unit
        }
    }

    /** True when the latch is enabled and the marker file exists. */
    @Synchronized
    fun isEngaged(): Boolean = enabled && file.isFile

    @Synchronized
    fun owner(): String? = read()?.owner

    @Synchronized
    fun source(): Source? = read()?.source

    enum class ReleaseScope(val wire: String) {
        REMOTE("remote"),
        ANY("any"),
        ;

        companion object {
            /**
             * null or unknown values map to REMOTE, the scope that cannot clear a HOST_LOCAL
             * marker.
             */
            fun fromWire(value: String?): ReleaseScope =
                if (value == ANY.wire) ANY else REMOTE
        }
    }

    @Synchronized
    fun release(scope: ReleaseScope = ReleaseScope.ANY, keepOwner: String? = null): Boolean {
        return ProcessFileLock.withLock(lockFile) {
            // No marker means there is nothing to release, which counts as success.
            val existing = read() ?: return@withLock true
            // A REMOTE-scoped release leaves a HOST_LOCAL marker in place and reports false.
            if (scope == ReleaseScope.REMOTE && existing.source == Source.HOST_LOCAL) {
                return@withLock false
            }
            if (keepOwner != null && (existing.owner == null || existing.owner == keepOwner)) {
                return@withLock false
            }
            try {
                file.delete()
            } catch (e: Exception) {
            }
            // The result is whether the file is gone, not whether delete() reported success.
            !file.isFile
        }
    }

    private fun read(): Marker? {
        if (!file.isFile) return null
        // Unparseable content still reads as a marker (the file exists): an empty object, hence
        // REMOTE with no owner.
        val obj = try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            JSONObject()
        }
        // Only the exact "host_local" wire value yields HOST_LOCAL. A missing or unknown source
        // reads as REMOTE.
        val source = if (obj.optString("source", "") == Source.HOST_LOCAL.wire) {
            Source.HOST_LOCAL
        } else {
            Source.REMOTE
        }
        return Marker(source = source, owner = obj.optString("owner", "").takeIf { it.isNotEmpty() })
    }

    companion object {
        fun ownerOf(statusJson: String?): String? {
            val status = try {
                JSONObject(statusJson ?: return null)
            } catch (e: Exception) {
                return null
            }
            val airport = status.optString("airport_id", "").trim()
            val account = status.optString("auth_account_hash", "").trim()
            if (airport.isEmpty() || account.isEmpty()) return null
            // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same. Both parts
            // are trimmed, and an empty part gives no owner.
            val material = "$airport\u0000$account"
            return PayloadPipe.sha256Hex(
                material.toByteArray(Charsets.UTF_8),
            )
        }

        fun statusEngaged(statusJson: String?): Boolean? {
            if (statusJson.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(statusJson)
                // An absent key gives null (no opinion), which differs from an explicit false.
                if (obj.has("kill_switch_engaged")) obj.optBoolean("kill_switch_engaged") else null
            } catch (e: Exception) {
                null
            }
        }

        fun statusSource(statusJson: String?): Source =
            try {
                // A null or unparseable status defaults to HOST_LOCAL.
                val root = JSONObject(statusJson ?: "")
                if (root.opt("kill_switch_policy") is JSONObject) Source.REMOTE else Source.HOST_LOCAL
            } catch (e: Exception) {
                Source.HOST_LOCAL
            }
    }
}
