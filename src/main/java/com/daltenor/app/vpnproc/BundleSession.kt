package com.daltenor.app.vpnproc

import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session-scoped bundle state.
 *
 *  - The session key and client identity are kept so they can be re-applied
 *    after an engine start.
 *  - `staged` mirrors accepted bundle loads (ids + bytes) until they are activated.
 *  - [log] holds activated envelopes and the host-local kill-switch marker;
 *    [onEngineStarted] replays it.
 *  - Remote kill-switch clears drop only `kill_switch` envelopes; the host-local
 *    marker is left alone.
 */
class BundleSession(
    private val core: CorePort,
    private val latch: KillSwitchLatch,
    private val clock: () -> Long,
    private val maxEntries: Int = 64,
    private val maxBytes: Int = 5 * 1024 * 1024,
) {
    /** One replay-log entry. */
    sealed class ReplayOp {
        class Envelope(
            val bundleId: String,
            val kind: String,
            val json: ByteArray,
            /** True for a `kill_switch` envelope whose payload disengages;
             *  activating it lifts the remote latch. */
            val clearsKillSwitch: Boolean = false,
        ) : ReplayOp()

        /** Host-local kill-switch marker (`bundle_set_kill_switch`). Re-applied on
         *  replay; never removed by [clearRemoteKillSwitch]. */
        object HostLocalKillSwitch : ReplayOp()
    }

    private val staged = LinkedHashMap<String, ReplayOp.Envelope>()
    private var stagedBytes = 0
    /** Accepted lifecycle ops in order. When over the size caps, the oldest
     *  envelope that has a later envelope of the same kind is evicted first,
     *  otherwise the oldest entry. */
    private val log = ArrayList<ReplayOp>()
    private var logBytes = 0
    private var sessionKeyHex: String? = null
    private var identityJson: String? = null

    @Synchronized
    fun hasSessionKey(): Boolean = sessionKeyHex != null

    @Synchronized
    fun setSessionKey(hex: String): Int? {
        // Blank or whitespace-only keys are remembered as absent, so onEngineStarted re-applies
        // nothing; the core still receives the argument as given.
        sessionKeyHex = hex.trim().ifEmpty { null }
        return core.bundleSetSessionKey(hex)
    }

    @Synchronized
    fun setClientIdentity(json: String): Int? {
        identityJson = json
        return core.bundleSetClientIdentity(json)
    }

    @Synchronized
    fun loadMany(payload: ByteArray): Int? {
        val rc = core.bundleLoadMany(payload) ?: return null
        // Only non-negative results stage; a null result changes no state.
        if (rc >= 0) stage(payload)
        return rc
    }

    @Synchronized
    fun activate(bundleId: String): Int? {
        val rc = core.bundleActivate(bundleId) ?: return null
        // Only ids staged by loadMany move into the log; activating an unstaged or evicted id
        // returns rc but records nothing.
        if (rc == 0) staged.remove(bundleId)?.let { env ->
            stagedBytes -= env.json.size
            append(env)
            // An activated remote disengage lifts the remote-scoped latch.
            if (env.kind == KIND_KILL_SWITCH && env.clearsKillSwitch) {
                latch.observe(core.bundleStatus(), releaseWhenOff = true, nowEpochMillis = clock(),
                    clearScope = KillSwitchLatch.ReleaseScope.REMOTE, owner = owner())
            }
        }
        return rc
    }

    /** Host-local kill switch; recorded in the log so replay re-applies it. */
    @Synchronized
    fun setKillSwitch(): Int? {
        val rc = core.bundleSetKillSwitch() ?: return null
        if (rc == 0) {
            // At most one local marker — replay applies it once.
            if (log.none { it is ReplayOp.HostLocalKillSwitch }) log.add(ReplayOp.HostLocalKillSwitch)
        }
        // Feed the new status to the latch right away.
        observeStatus(core.bundleStatus())
        return rc
    }

    /** Host-local lift; removes the host-local marker from the log. */
    @Synchronized
    fun clearKillSwitch(): Int? {
        val rc = core.bundleClearKillSwitch() ?: return null
        if (rc == 0) log.removeAll { it is ReplayOp.HostLocalKillSwitch }
        // A failed clear is reported as an ordinary status update, not a disengage.
        latch.observe(core.bundleStatus(), releaseWhenOff = rc == 0, nowEpochMillis = clock(), owner = owner())
        return rc
    }

    /** Remote-authorised disengage. Drops remote markers only; lifts the latch
     *  on success or when no durable remote policy exists. */
    @Synchronized
    fun clearRemoteKillSwitch(expectedSwitchId: String, expectedSequence: Long): Int? {
        val rc = core.bundleClearRemoteKillSwitch(expectedSwitchId, expectedSequence) ?: return null
        // Both success and "no durable remote policy" drop remote envelopes so replay cannot
        // re-engage them.
        if (rc == 0 || rc == RC_NO_DURABLE_REMOTE_POLICY) {
            dropRemoteKillSwitchEnvelopes()
        }
        if (rc == 0) {
            latch.observe(core.bundleStatus(), releaseWhenOff = true, nowEpochMillis = clock(),
                clearScope = KillSwitchLatch.ReleaseScope.REMOTE, owner = owner())
        } else if (rc == RC_NO_DURABLE_REMOTE_POLICY) {
            // The remote scope is released without feeding status to the latch.
            latch.release(KillSwitchLatch.ReleaseScope.REMOTE)
        } else {
            observeStatus(core.bundleStatus())
        }
        return rc
    }

    /** Feeds the current status to the latch (not a remote disengage). */
    fun observeStatus(status: String?) {
        latch.observe(status, releaseWhenOff = false, nowEpochMillis = clock(), owner = owner())
    }

    /** Owner derived from the client identity, passed to the latch. */
    @Synchronized
    fun owner(): String? = KillSwitchLatch.ownerOf(identityJson)

    /** Releases the latch for [scope]; on success drops remote kill-switch envelopes. */
    @Synchronized
    fun releaseLatch(
        scope: KillSwitchLatch.ReleaseScope,
        keepOwner: String? = null,
    ): Boolean {
        val released = latch.release(scope, keepOwner)
        if (released) {
            dropRemoteKillSwitchEnvelopes()
            // Narrower scopes keep the host-local marker in the log.
            if (scope == KillSwitchLatch.ReleaseScope.ANY) {
                // ANY also drops the host-local marker.
                log.removeAll { it is ReplayOp.HostLocalKillSwitch }
            }
        }
        return released
    }

    /**
     * After a real engine start: re-applies the session key and identity, then
     * (except for [SessionOrigin.UI]) replays the log. Each envelope is loaded as
     * a single-element array and activated; successes go back into the log,
     * the rest are reported as failed. The host-local kill switch is re-applied.
     * Safe to call on an empty log. Returns a [ReplayReport].
     */
    @Synchronized
    fun onEngineStarted(origin: SessionOrigin): ReplayReport {
        // Staged loads do not survive an engine start, and the log is rebuilt from successes only,
        // so failed envelopes leave it.
        staged.clear()
        stagedBytes = 0
        val replay = log.toList()
        log.clear()
        logBytes = 0
        // False when no key is stored or the core rejects it.
        val sessionKeyApplied = sessionKeyHex?.let { core.bundleSetSessionKey(it) == 0 } ?: false
        val identityOk = identityJson?.let { core.bundleSetClientIdentity(it) == 0 } ?: false
        // UI origin: the log is not replayed; the status is only fed to the latch.
        if (origin == SessionOrigin.UI) {
            observeStatus(core.bundleStatus())
            return ReplayReport(origin, 0, emptyList(), emptyList(), sessionKeyApplied, identityOk)
        }
        var attempted = 0
        val restored = ArrayList<String>()
        val failed = ArrayList<String>()
        for (op in replay) {
            when (op) {
                is ReplayOp.Envelope -> {
                    attempted += 1
                    // One envelope per load call.
                    val loaded = core.bundleLoadMany(singleElementArray(op.json)) ?: -2
                    if (loaded >= 0 && core.bundleActivate(op.bundleId) == 0) {
                        restored += op.bundleId
                        append(op) // kept for the next replay
                    } else {
                        failed += op.bundleId
                    }
                }
                ReplayOp.HostLocalKillSwitch -> {
                    // The marker stays in the log only if the core accepted it again.
                    if (core.bundleSetKillSwitch() == 0) log.add(op)
                }
            }
        }
        clearStaged()
        // Feed the post-replay status to the latch rather than waiting for the next poll.
        observeStatus(core.bundleStatus())
        return ReplayReport(origin, attempted, restored, failed, sessionKeyApplied, identityOk)
    }

    @Synchronized
    fun stagedBytes(): Int = stagedBytes
    @Synchronized
    fun replayLogSize(): Int = log.size
    @Synchronized
    fun replayLogBytes(): Int = logBytes

    /** Copy of the replay log. */
    @Synchronized
    fun replayLogSnapshot(): List<ReplayOp> = log.toList()

    private fun append(env: ReplayOp.Envelope) {
        log.add(env)
        logBytes += env.json.size
        // Evicts the oldest envelope that has a later one of the same kind, else index 0. Example:
        // [A config, B route, C config] over the cap evicts A; index 0 may be the host-local
        // marker, which frees no bytes.
        while ((log.size > maxEntries || logBytes > maxBytes) && log.isNotEmpty()) {
            val idx = log.indices.firstOrNull { i ->
                val op = log[i]
                op is ReplayOp.Envelope && log.subList(i + 1, log.size).any {
                    it is ReplayOp.Envelope && it.kind == op.kind
                }
            } ?: 0
            val evicted = log.removeAt(idx)
            if (evicted is ReplayOp.Envelope) logBytes -= evicted.json.size
        }
    }

    private fun stage(payload: ByteArray) {
        // A payload that does not slice as an array stages nothing; the core result is still
        // returned.
        val spans = JsonArraySlicer.elements(payload) ?: return
        for (span in spans) {
            // Spans are inclusive, hence the +1.
            val raw = payload.copyOfRange(span.first, span.last + 1)
            val obj = try {
                JSONObject(String(raw, Charsets.UTF_8))
            } catch (_: Exception) {
                continue
            }
            val id = obj.optString("bundle_id")
            if (id.isEmpty()) continue
            val kind = obj.optString("payload_kind")
            // A kill_switch payload with `engaged=false` is a remote disengage;
            // only a successful activation lifts the latch (see activate()).
            val clearsKillSwitch = kind == KIND_KILL_SWITCH &&
                obj.optJSONObject("payload")?.let {
                    // Only an explicit `engaged` that is false counts; a missing field or
                    // non-object payload is not a disengage.
                    it.has("engaged") && !it.optBoolean("engaged", true)
                } == true
            // Removed first so a re-sent id moves to the newest position and its old size is
            // subtracted.
            staged.remove(id)?.let { stagedBytes -= it.json.size }
            val env = ReplayOp.Envelope(id, kind, raw, clearsKillSwitch)
            staged[id] = env
            stagedBytes += raw.size
        }
        // Staged entries are evicted oldest-first by insertion order until both caps hold.
        while ((staged.size > maxEntries || stagedBytes > maxBytes) && staged.isNotEmpty()) {
            val firstKey = staged.keys.first()
            staged.remove(firstKey)?.let { stagedBytes -= it.json.size }
        }
    }

    /** Removes `kill_switch` envelopes from the log. Never touches
     *  [ReplayOp.HostLocalKillSwitch]. */
    private fun dropRemoteKillSwitchEnvelopes() {
        val remote = log.filter { it is ReplayOp.Envelope && it.kind == KIND_KILL_SWITCH }
        if (remote.isEmpty()) return
        // Only envelopes are matched, so the byte count drops by exactly their sizes.
        log.removeAll(remote.toSet())
        logBytes -= remote.sumOf { (it as ReplayOp.Envelope).json.size }
    }

    private fun clearStaged() {
        staged.clear()
        stagedBytes = 0
    }

    /**
     * Per-id replay accounting from [onEngineStarted].
     */
    data class ReplayReport(
        val origin: SessionOrigin,
        val attempted: Int,
        val restoredBundleIds: List<String>,
        val failedBundleIds: List<String>,
        val sessionKeyApplied: Boolean,
        val identityApplied: Boolean,
    ) {
        /**
         * Also true when nothing was attempted, including the UI origin.
         */
        val complete: Boolean get() = failedBundleIds.isEmpty()

        fun toJson(): JSONObject = JSONObject()
            .put("origin", origin.wire)
            .put("attempted", attempted)
            .put("restored_bundle_ids", JSONArray(restoredBundleIds))
            .put("failed_bundle_ids", JSONArray(failedBundleIds))
            .put("complete", complete)
            .put("session_key_applied", sessionKeyApplied)
            .put("identity_applied", identityApplied)
    }

    companion object {
        const val KIND_KILL_SWITCH = "kill_switch"

        /** Result code of a remote disengage when no durable remote policy exists. */
        const val RC_NO_DURABLE_REMOTE_POLICY = 2

        /** Wrap a single exported element as a one-item array for bundleLoadMany. */
        private fun singleElementArray(element: ByteArray): ByteArray {
            // Capacity covers the two brackets; a 10-byte element yields 12 bytes.
            val out = ByteArrayOutputStream(element.size + 2)
            out.write('['.code)
            out.write(element)
            out.write(']'.code)
            return out.toByteArray()
        }
    }
}
