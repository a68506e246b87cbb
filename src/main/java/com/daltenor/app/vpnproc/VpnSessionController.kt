/*
 * Owns the lifecycle of the native core engine inside the VPN process: connect, disconnect,
 * headless restore, recycle, revoke, TUN callbacks, bundle operations and retained-flow queries.
 * Nearly every entry point wraps its work in post, so session fields are changed on the single
 * lifecycle executor, while hello, statusSnapshot and the volatile getters serve other threads
 * from cached values. Session generations from CoreSessionCoordinator, together with the host
 * epoch id, fence every callback, so a stale generation is refused or ignored instead of touching
 * the live session. A start runs through connectLocked or restoreHeadless into startEngineLocked,
 * then parks a Pending entry in AWAITING_TUN (or RESTORING/RECYCLING) under a deadline until
 * onTunEstablished moves it to CONNECTED. Every stop goes through stopCoreLocked and
 * finishStopLocked, and almost every mutation ends in publishStatus, which emits a sequenced
 * status envelope and caches it in statusRef.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.CoreSessionCoordinator
import com.daltenor.app.CoreStopConfirmation
import com.daltenor.app.corehost.CoreHostProtocol
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject

/**
 * VPN session/Core lifecycle owner in the VPN process.
 *
 * Owns the Rust core (through [CorePort]), session generations, the in-flight connect,
 * stop/teardown/revoke, headless restore + recycle, the kill-switch connect refusal, and
 * idempotent replay. It is called from any thread but **serializes every mutation onto
 * [lifecycle]**.
 */
internal class VpnSessionController(
    private val core: CorePort,
    private val env: ControllerEnv,
    /** Identity stamped on every envelope this host emits. */
    val epoch: HostEpoch,
    private val lifecycle: Executor,
    private val events: HostEventSink,
    private val bundle: BundleSession,
    private val latch: KillSwitchLatch,
    val mode: String,
    private val config: Config = Config(),
) {
    /**
     * Timing budgets for the blocking waits and timers. With the defaults, the teardown wait is 8
     * × 250 = 2000 ms, which matches the "2s" in connectLocked's refusal text, and the running
     * wait is 20 × 250 = 5000 ms. The TUN deadline is 120 s and the UI-death grace is 15 s.
     */
    data class Config(
        val awaitingTunDeadlineMs: Long = 120_000L,
        val uiDeathGraceMs: Long = 15_000L,
        val teardownPollAttempts: Int = 8,
        val runningPollAttempts: Int = 20,
        val pollIntervalMs: Long = 250L,
    )

    /**
     * Generation bookkeeping. Everywhere in this class a current generation of 0 is treated as "no
     * live generation", which is why generations are filtered with takeIf { it > 0L } before they
     * are used as stop targets.
     */
    private val sessions = CoreSessionCoordinator()
    /**
     * Holds finished replies by request id, so a repeated connect or disconnect with the same id
     * gets the stored reply back and the work does not run a second time.
     */
    private val results = RequestResultCache(16)
    /**
     * Last published status envelope. It is atomic so that hello and statusSnapshot can read it
     * from any thread while the lifecycle thread replaces it.
     */
    private val statusRef = AtomicReference(JSONObject())

    /**
     * Written only through setState. It is volatile because currentState, hello and the scheduled
     * callbacks read it outside the lifecycle task.
     */
    @Volatile private var state: HostState = HostState.IDLE

    /**
     * Wall-clock time of the last real state change. setState leaves it untouched when the new
     * state equals the old one.
     */
    @Volatile private var stateSinceMs: Long = env.wallMs()
    /**
     * Published only once set; serviceStartCount is published only after it rises above zero.
     */
    private var serviceStartSource: String? = null
    private var serviceStartCount: Long = 0L
    /**
     * Most recent stop reason and time. Each assignment is also written through
     * env.persistLastStop, and a failed write is only logged, so this in-memory copy can run ahead
     * of the durable one.
     */
    private var lastStop: StopRecord? = null
    /**
     * Sticky error code, set by connect refusals, failure() and failed stops. Nothing in this
     * class resets it, so it stays in every later status until a newer code replaces it.
     */
    private var lastErrorCode: String? = null
    /**
     * Set by noteEngineReady, cleared at the start of each UI connect, and switched to acked by
     * ackEngineReady when the epoch and generation match.
     */
    private var lastEngineReady: EngineReady? = null
    /**
     * Incremented once per bundle_status event. It is part of bundleFingerprint and of the status
     * "bundle" object.
     */
    private var bundleStatusSeq: Long = 0L
    /**
     * Set by onUiAttached and onUiDetached. The UI-death grace callback and the deadline callback
     * read it to decide whether to stop or to wait longer.
     */
    @Volatile
    var isUiAttached: Boolean = false
        private set
    @Volatile
    var isUiForeground: Boolean = false
        private set
    /**
     * Published as vpn_established only while state is CONNECTED, so a stale true value in another
     * state never shows.
     */
    @Volatile
    private var vpnEstablished: Boolean = false
    /**
     * True while the consent dialog is up. It is read only by the TUN deadline, which keeps
     * extending while this is set and the UI is attached. Connect, a lost foreground and any
     * consent result clear it.
     */
    private var consentPending: Boolean = false
    /**
     * Process-local block on headless restore and recycle. env.restoreBlocked() is checked next to
     * it, so either one alone refuses.
     */
    private var restoreBlocked: Boolean = false
    /**
     * Status sequence number, incremented on every publishStatus so receivers can order the
     * envelopes.
     */
    private var seq: Long = 0L

    /**
     * Pending timer handles. cancelTimers clears both, and each arming cancels the previous handle
     * first, so at most one of each is live.
     */
    private var awaitingDeadline: Cancellable? = null
    private var uiGrace: Cancellable? = null
    /**
     * Volatile because attachDataPlane and detachDataPlaneHost write it directly rather than
     * through post.
     */
    @Volatile private var dataPlane: DataPlaneHost? = null
    /**
     * 0 means the core has not been asked yet; jniAbi() fills it in lazily. hello publishes this
     * raw field, so it can report 0.
     */
    @Volatile private var jniAbi: Int = 0
    /**
     * Set after a successful start or restore and cleared only when stopCoreLocked confirms a
     * stop.
     */
    @Volatile
    var serverIp: String? = null
        private set
    /**
     * Descriptor of a session whose TUN has been confirmed. Before confirmation, publishStatus
     * shows the descriptor from pending instead.
     */
    private var descriptor: SessionDescriptor? = null
    /**
     * A generation whose Core is running but whose TUN is not yet confirmed. A null configJson
     * marks a restore or a recycle, in which case onTunEstablished consumes the user-stop mark
     * instead of writing a new snapshot.
     */
    private var pending: Pending? = null

    init {
        // Runs on the constructing thread, not on the lifecycle executor, so that statusRef holds
        // a real IDLE envelope before the first hello.
        publishStatus()
    }

    /**
     * Reason and wall time of the most recent stop, published as last_stop.
     */
    data class StopRecord(val reason: String, val atMs: Long)

    // ── Inbound (any thread → lifecycle executor) ─────────────────────────────

    fun connect(request: ConnectRequest, reply: (JSONObject) -> Unit) =
        post {
            /**
             * A cached reply for this request id is returned without running connectLocked again,
             * so a retry cannot start a second Core.
             */
            results.get(request.requestId)?.let {
                reply(it)
                return@post
            }
            /**
             * connectLocked blocks this task through its teardown and running polls, which holds
             * the lifecycle executor for up to about 2 s plus 5 s with the defaults.
             */
            val response = connectLocked(request)
            results.put(request.requestId, response) // failures are cached too: a retry replays
            reply(response)
        }

    /**
     * Checks run in a fixed order: replay cache, then the epoch fence, then the generation fence.
     * A null epochId or generation skips its fence, so the disconnect applies to whatever session
     * is current.
     */
    fun disconnect(
        requestId: String?,
        epochId: Long?,
        generation: Long?,
        reason: String = STOP_REASON_CLEAR,
        reply: (JSONObject) -> Unit,
    ) = post {
        results.get(requestId)?.let {
            reply(it)
            return@post
        }
        if (epochId != null && epochId != epoch.id) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.STALE, "stale epoch"))
            return@post
        }
        if (generation != null && !sessions.isCurrent(generation)) {
            // A stale generation is never stopped; only report whether Core is already gone.
            val alreadyStopped = coreConfirmedStopped() && sessions.currentGeneration() == 0L
            reply(CoreHostProtocol.ok().put("stopped", alreadyStopped))
            return@post
        }
        // First value is whether Core was confirmed stopped; second is whether the stop intent
        // reached durable storage.
        val (stopped, persisted) = disconnectLocked(reason)
        val response =
            if (persisted) {
                CoreHostProtocol.ok().put("stopped", stopped)
            } else {
                // The stop itself already ran; the caller must learn that the durable stop
                // record could not be written.
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INTERNAL,
                    "session snapshot stop could not be persisted",
                )
            }
        // Only persisted outcomes are cached, so a retry after a persistence failure runs the stop
        // again. An ok reply with stopped=false is still cached.
        if (persisted) results.put(requestId, response)
        reply(response)
    }

    fun bundleOp(method: String, args: JSONObject, bytes: ByteArray?, reply: (JSONObject) -> Unit) =
        post {
            // Latch state, status sequence and replay-log size are read before the operation so
            // the change check below can compare them.
            val fingerprintBefore = bundleFingerprint()
            val response = bundleOpLocked(method, args, bytes)
            // Republish the status only when the bundle-related view actually changed.
            if (bundleFingerprint() != fingerprintBefore) {
                publishStatus()
            }
            reply(response)
        }

    fun queryPendingFlows(epochId: Long, generation: Long, maxFlows: Int, reply: (JSONObject) -> Unit) =
        post {
            // The epoch must match and the generation must equal the current one exactly. A
            // generation of 0 is accepted only while no generation is live.
            if (!flowFenceMatches(epochId, generation)) {
                reply(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.STALE,
                        "flow ring fence is stale",
                    ),
                )
                return@post
            }
            // Cores below the retained-flow ABI lack the export, so the request is answered as
            // unsupported rather than calling it.
            if (jniAbi() < CoreHostProtocol.RETAINED_FLOW_JNI_ABI) {
                reply(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.UNSUPPORTED,
                        "core lacks nativeQueryPendingFlows",
                    ),
                )
                return@post
            }
            // Halve the row limit until the reply fits the byte limit.
            var deliveryLimit = maxFlows
            // Worked example: maxFlows 100 whose reply is too large is retried with 50, 25, 12, 6,
            // 3 and then 1. If even one row is too large, the reply is PAYLOAD_TOO_LARGE. A
            // maxFlows of 1 or less gets exactly one attempt.
            while (true) {
                // safe turns a throw into null, and null or blank output becomes an INTERNAL reply
                // without any retry.
                val pendingFlows = safe { core.pendingFlows(deliveryLimit) }
                if (pendingFlows.isNullOrBlank()) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.INTERNAL,
                            "nativeQueryPendingFlows failed",
                        ),
                    )
                    return@post
                }
                val response =
                    CoreHostProtocol.ok()
                        .put("epoch", epoch.id)
                        .put("generation", sessions.currentGeneration())
                        .put("value", pendingFlows)
                // Size is estimated as characters × Char.SIZE_BYTES (2), so the 256 KiB limit
                // allows a serialized reply of up to 131072 characters.
                if (response.toString().length.toLong() * Char.SIZE_BYTES <= MAX_FLOW_REPLY_UTF16_BYTES) {
                    reply(response)
                    return@post
                }
                if (deliveryLimit <= 1) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.PAYLOAD_TOO_LARGE,
                            "a retained flow row exceeds the host reply limit",
                        ),
                    )
                    return@post
                }
                // Integer halving, e.g. 3 becomes 1. coerceAtLeast keeps the limit at 1 or more,
                // so the deliveryLimit <= 1 check above ends the loop.
                deliveryLimit = (deliveryLimit / 2).coerceAtLeast(1)
            }
        }

    fun acknowledgeUploadedFlows(
        epochId: Long,
        generation: Long,
        keysJson: String,
        requestedMax: Int,
        reply: (JSONObject) -> Unit,
    ) = post {
        if (!flowFenceMatches(epochId, generation)) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.STALE,
                    "flow ring fence is stale",
                ),
            )
            return@post
        }
        if (jniAbi() < CoreHostProtocol.RETAINED_FLOW_JNI_ABI) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.UNSUPPORTED,
                    "core lacks nativeAcknowledgeUploadedFlows",
                ),
            )
            return@post
        }
        // The core returns how many uploaded flow rows it removed for the given keys.
        val acknowledged = safe { core.acknowledgeUploadedFlows(keysJson) }
        // A count that is negative or larger than the caller's requestedMax is treated as a failed
        // acknowledgement rather than passed back.
        if (
            acknowledged == null ||
            acknowledged < 0 ||
            acknowledged > requestedMax
        ) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INTERNAL,
                    "nativeAcknowledgeUploadedFlows failed",
                ),
            )
            return@post
        }
        reply(
            CoreHostProtocol.ok()
                .put("epoch", epoch.id)
                .put("generation", sessions.currentGeneration())
                .put("removed", acknowledged)
                .put("requested", requestedMax),
        )
    }

    /** Marks the last engine-ready event as acknowledged when epoch and generation match. */
    fun ackEngineReady(epochId: Long, generation: Long, reply: (JSONObject) -> Unit) = post {
        // Reads the last engine-ready record. The reply reports acked=true even when it was
        // already acknowledged, while the status is republished only on the first acknowledgement.
        val event = lastEngineReady
        val acknowledged =
            epochId == epoch.id && event != null && event.generation == generation
        if (acknowledged && event != null && !event.acked) {
            lastEngineReady = event.copy(acked = true)
            publishStatus()
        }
        reply(CoreHostProtocol.ok().put("acked", acknowledged))
    }

    /** The UI reports its presence; this cancels a pending UI-death grace. */
    fun onUiAttached(foreground: Boolean) = post {
        // Marks the UI as attached and cancels any running death grace, so a UI that returns
        // within uiDeathGraceMs keeps an AWAITING_TUN session alive.
        isUiAttached = true
        isUiForeground = foreground
        uiGrace?.cancel()
        uiGrace = null // a late-arrived companion cancels the death grace
        publishStatus()
    }

    fun onUiDetached(foregroundLost: Boolean) = post {
        isUiAttached = false
        isUiForeground = false
        // Consent is considered abandoned only when the foreground is lost; a detach that keeps
        // the foreground leaves the flag alone.
        if (foregroundLost) consentPending = false
        // A session still awaiting the TUN whose UI went away is stopped after a grace period
        // unless the UI attaches again.
        if (foregroundLost && state == HostState.AWAITING_TUN) {
            // The generation is captured now, and the grace callback re-checks that it is still
            // current, that the UI is still absent and that the state is still AWAITING_TUN before
            // stopping. A reconnect in between therefore survives.
            val gen = sessions.currentGeneration()
            uiGrace?.cancel()
            uiGrace =
                env.schedule(config.uiDeathGraceMs) {
                    if (
                        !isUiAttached && state == HostState.AWAITING_TUN && sessions.isCurrent(gen)
                    ) {
                        env.log(
                            'W',
                            "UI died while awaiting VPN consent; stopping generation=$gen",
                        )
                        stopSessionLocked(gen, "ui_died_awaiting_tun", clearSnapshot = true)
                    }
                }
        }
        publishStatus()
    }

    /** Updates the UI foreground flag published in the status. */
    fun setUiForeground(foreground: Boolean) = post {
        // Changes only the published flag and the recycle gate. No timer is affected.
        isUiForeground = foreground
        publishStatus()
    }

    /** Marks whether the consent dialog is showing for the current generation. */
    fun setConsentPending(
        epochId: Long,
        generation: Long,
        pending: Boolean,
        reply: (JSONObject) -> Unit,
    ) = post {
        // Accepted only for the current epoch and generation while AWAITING_TUN. After the TUN
        // comes up, a dialog report is STALE.
        if (
            epochId != epoch.id ||
            !sessions.isCurrent(generation) ||
            state != HostState.AWAITING_TUN
        ) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.STALE, "stale consent dialog"))
            return@post
        }
        consentPending = pending
        reply(CoreHostProtocol.ok())
    }

    /** Consent outcome. Accepted: wait for the TUN; denied: stop. */
    fun consentResult(
        epochId: Long,
        generation: Long,
        accepted: Boolean,
        reply: (JSONObject) -> Unit,
    ) = post {
        // An outcome for an older epoch or generation must not touch the current session.
        if (epochId != epoch.id || !sessions.isCurrent(generation)) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.STALE, "stale consent result"))
            return@post
        }
        // Cleared for both outcomes, so the TUN deadline stops being extended from here on.
        consentPending = false
        // An accepted consent leaves the state at AWAITING_TUN and keeps the deadline armed;
        // onTunEstablished must arrive before it fires.
        if (accepted) {
            reply(CoreHostProtocol.ok())
            return@post // onTunEstablished drives the transition to CONNECTED.
        }
        env.log('E', "VPN permission denied (generation=$generation)")
        // A denied consent clears the snapshot and stops the generation, so nothing is left for a
        // headless restore.
        stopSessionLocked(generation, "consent_denied", clearSnapshot = true)
        reply(CoreHostProtocol.ok())
    }

    /** Synchronous handshake; reads only cached state. */
    fun hello(@Suppress("UNUSED_PARAMETER") args: JSONObject): JSONObject =
        CoreHostProtocol.newMessage().put("code", CoreHostProtocol.Code.OK.wire)
            .put("epoch", epoch.id)
            .put("pid", epoch.pid)
            .put("started_elapsed_ms", epoch.startedElapsedMs)
            .put("mode", mode)
            .put("jni_abi", jniAbi)
            .put("security", env.securityPosture())
            .put("status", statusSnapshot())

    fun currentState(): HostState = state

    fun currentGeneration(): Long = sessions.currentGeneration()

    fun isGenerationCurrent(generation: Long): Boolean = sessions.isCurrent(generation)

    /** Core JNI ABI version, read once; 1 when the core does not report it. */
    fun jniAbi(): Int {
        if (jniAbi == 0) {
            jniAbi = safe { core.jniAbiVersion() } ?: 1
        }
        return jniAbi
    }

    /** Copy of the last published status. */
    fun statusSnapshot(): JSONObject = JSONObject(statusRef.get().toString())

    /** Attaches the data-plane host that the controller drives on deadlines and recycles. */
    fun attachDataPlane(host: DataPlaneHost) {
        dataPlane = host
    }

    /**
     * Compares by identity, so a late detach from an older host cannot clear a newer attached
     * host.
     */
    fun detachDataPlaneHost(host: DataPlaneHost) {
        if (dataPlane === host) dataPlane = null
    }

    // ── Side-band events (called from the VpnService lane; all serialized) ────

    /** Records where the last service start came from. */
    fun recordServiceStartSource(source: String) = post {
        // The count keeps growing over the life of this controller and is published next to the
        // latest source.
        serviceStartSource = source
        serviceStartCount += 1
        publishStatus()
    }

    /**
     * Headless start of the persisted session. Refused while restore is blocked, while a
     * generation is active, or while the kill switch is latched.
     */
    fun restoreHeadless(snapshot: SessionSnapshot, onGeneration: (Long?) -> Unit) = post {
        if (restoreBlocked || env.restoreBlocked()) {
            env.log('E', "Refusing headless restore because snapshot persistence failed")
            onGeneration(null)
            return@post
        }
        if (state != HostState.IDLE || sessions.currentGeneration() > 0L) {
            env.log('W', "Headless start refused: a Core generation is already active")
            onGeneration(null)
            return@post
        }
        if (latch.isEngaged()) {
            env.log('W', "Headless start refused: kill switch latched")
            env.notifyOpenApp("kill_switch")
            onGeneration(null)
            return@post
        }
        try {
            core.ensureInitialized()
        } catch (e: Throwable) {
            env.log('E', "Headless start: core init failed: ${e.message}", e)
            onGeneration(null)
            return@post
        }
        // Unlike connectLocked, nothing is torn down here, because the check above already
        // requires IDLE with no generation.
        setState(HostState.RESTORING)
        val generation = sessions.beginConnect(stopExisting = false)
        val startFailure = startEngineLocked(
            generation = generation,
            configJson = snapshot.configJson,
            hydraConfigJson = snapshot.hydraConfigJson,
        )
        // startEngineLocked has already stopped Core, set IDLE and published on failure, so only
        // the callback remains to be answered.
        if (startFailure != null) {
            onGeneration(null)
            return@post
        }
        serverIp = snapshot.serverIp
        val baseDescriptor =
            snapshot.descriptor
                ?: SessionDescriptor(null, null, null, snapshot.savedAtMs, SessionOrigin.HEADLESS)
        // configJson is null, so when the TUN is confirmed onTunEstablished consumes the user-stop
        // mark instead of rewriting the snapshot that this restore came from.
        pending = Pending(
            generation,
            null,
            snapshot.hydraConfigJson,
            snapshot.serverIp,
            baseDescriptor.copy(origin = SessionOrigin.HEADLESS),
        )
        val report = bundle.onEngineStarted(SessionOrigin.HEADLESS)
        publishBundleStatus()
        noteEngineReady(generation, SessionOrigin.HEADLESS, report)
        // The state stays RESTORING until onTunEstablished, so if the deadline fires first it
        // takes the internal-restart branch, which shuts down the service and stops the
        // generation.
        armAwaitingDeadline(generation)
        publishStatus()
        env.log('I', "Headless Core start succeeded (generation=$generation)")
        onGeneration(generation)
    }

    /** VPN permission revoked: Core must not keep running. */
    fun onRevoked(generation: Long?) = post {
        // The snapshot is cleared before the generation check, so even a stale revoke prevents a
        // later headless restore.
        val snapshotCleared = clearSnapshotForStop(STOP_REASON_REVOKE)
        vpnEstablished = false
        // Generations that are zero or negative are treated as unscoped.
        val target = generation?.takeIf { it > 0L }
        // A revoke for a stale generation leaves the current session alone.
        if (target != null && !sessions.isCurrent(target)) {
            publishStatus()
            return@post
        }
        // With no target and no live generation there is nothing to stop, so only Core's confirmed
        // state decides between IDLE and STOP_FAILED.
        val stopped =
            if (target == null && sessions.currentGeneration() == 0L) {
                coreConfirmedStopped()
            } else {
                stopCoreLocked(target)
            }
        // A failed snapshot clear is recorded in the stop reason, e.g. "revoke_snapshot_failed".
        finishStopLocked(stopped, if (snapshotCleared) "revoked" else "revoke_snapshot_failed")
        env.log('W', "VPN permission revoked, core stopped=$stopped")
    }

    /** VpnService.onDestroy: Core stops together with the service's generation. */
    fun onServiceDestroyed(generation: Long?) = post {
        // The flag is dropped before any fencing, because the service's TUN is gone in every case.
        vpnEstablished = false
        // An unscoped destroy must not stop a live generation.
        if (generation == null && sessions.currentGeneration() > 0L) {
            publishStatus()
            return@post
        }
        if (generation != null && !sessions.isCurrent(generation)) {
            publishStatus()
            return@post
        }
        // Core is already down with no generation. A recorded STOP_FAILED is kept rather than
        // hidden behind IDLE.
        if (sessions.currentGeneration() == 0L && coreConfirmedStopped()) {
            if (state != HostState.STOP_FAILED) setState(HostState.IDLE)
            publishStatus()
            return@post
        }
        // Reached with a current generation, or with a null generation when none is tracked but
        // Core did not confirm it stopped.
        finishStopLocked(stopCoreLocked(generation), "service_destroyed")
    }

    // ── Data-plane callbacks ──────────────────────────────────────────────────

    /** The TUN fd is live for [generation]. */
    fun onTunEstablished(generation: Long) = post {
        // A late TUN for a replaced generation must not mark the current session established.
        if (!sessions.isCurrent(generation)) {
            env.log('D', "Ignoring TUN established for stale generation=$generation")
            return@post
        }
        // The TUN arrived in time, so the awaiting deadline must not fire and stop the session.
        awaitingDeadline?.cancel()
        awaitingDeadline = null
        vpnEstablished = true
        val p = pending
        // Pending applies only when it belongs to this generation. Otherwise the state still moves
        // to CONNECTED without a new descriptor or snapshot work.
        if (p != null && p.generation == generation) {
            descriptor = p.descriptor
            val configJson = p.configJson
            // A restore or recycle: the snapshot is already on disk, so only the user-stop mark is
            // cleared. A failure blocks later headless restores.
            if (configJson == null) {
                try {
                    if (env.markSnapshotUserStopped(false) == SnapshotMutationResult.FAILED) {
                        blockHeadlessRestore("restore_marker")
                    }
                } catch (e: Throwable) {
                    env.log('E', "Could not consume restored user-stop mark", e)
                    blockHeadlessRestore("restore_marker")
                }
            } else {
                // The snapshot is written only once the TUN is confirmed.
                val persisted =
                    try {
                        env.saveSnapshot(
                            SessionSnapshot(
                                configJson,
                                p.hydraConfigJson,
                                p.serverIp,
                                env.wallMs(),
                                p.descriptor,
                            ),
                        )
                    } catch (e: Throwable) {
                        env.log('E', "Could not persist the confirmed VPN snapshot", e)
                        false
                    }
                if (!persisted) {
                    blockHeadlessRestore("connect_snapshot")
                } else {
                    // A successful UI connect supersedes an earlier durable restore block.
                    if (env.clearRestoreBlock()) {
                        restoreBlocked = false
                    } else {
                        env.log(
                            'E',
                            "Could not clear the durable headless-restore block after a confirmed UI connect",
                        )
                        restoreBlocked = true
                    }
                }
            }
            pending = null
        }
        // Reached regardless of any snapshot outcome. Persistence problems only affect later
        // restores.
        setState(HostState.CONNECTED)
        publishStatus()
    }

    /** Service startup failed before the TUN was established: stop the started Core. */
    fun onTunFailed(generation: Long?, reason: String) = post {
        // Falls back to the current generation. For example, null with current 5 gives 5, while 0
        // with current 0 gives null.
        val target = generation?.takeIf { it > 0L } ?: sessions.currentGeneration().takeIf { it > 0L }
        env.log('W', "VPN startup aborted ($reason), stopping Core generation=$target")
        vpnEstablished = false
        if (target == null) {
            // With no target, a non-IDLE state settles to IDLE only when Core confirms it stopped.
            if (state != HostState.IDLE && coreConfirmedStopped()) setState(HostState.IDLE)
            publishStatus()
            return@post
        }
        if (!sessions.isCurrent(target)) {
            publishStatus()
            return@post
        }
        finishStopLocked(stopCoreLocked(target), "tun_failed:$reason")
    }

    /** The data plane went down; clears the established flag for the current generation. */
    fun onDataPlaneDown(generation: Long?) = post {
        // A stale callback must not clear the current generation's established flag.
        if (
            generation == null ||
            generation == 0L ||
            sessions.isCurrent(generation) ||
            sessions.currentGeneration() == 0L
        ) {
            // Skipped only for a different, nonzero generation while another generation is live;
            // unscoped reports always clear the flag.
            vpnEstablished = false
        }
        publishStatus()
    }

    private fun cancelTimers() {
        // Called by every stop path so that neither the TUN deadline nor the UI grace can act on a
        // session that has ended.
        awaitingDeadline?.cancel()
        awaitingDeadline = null
        uiGrace?.cancel()
        uiGrace = null
    }

    /**
     * Returns true when the snapshot was cleared. Both a FAILED result and a throw block headless
     * restore and return false.
     */
    private fun clearSnapshotForStop(reason: String): Boolean =
        try {
            if (env.clearSnapshot() == SnapshotMutationResult.FAILED) {
                blockHeadlessRestore(reason)
                env.log('E', "Could not clear VPN snapshot for $reason")
                false
            } else {
                true
            }
        } catch (e: Throwable) {
            env.log('E', "Could not clear VPN snapshot for $reason", e)
            blockHeadlessRestore(reason)
            false
        }

    private fun connectLocked(request: ConnectRequest): JSONObject {
        env.log('D', "Connecting with Rust core, config length: ${request.configJson.length}")
        // Split mode refuses a new connection while the kill switch is engaged or its status
        // cannot be read.
        if (mode == "split") {
            // A status that cannot be read counts as engaged. Connect proceeds only when the
            // status says false and the durable latch is also off.
            val statusJson = safe { core.bundleStatus() }
            bundle.observeStatus(statusJson)
            val statusEngaged = KillSwitchLatch.statusEngaged(statusJson)
            val durableLatchEngaged = latch.isEngaged()
            val unavailable = statusEngaged == null
            if (unavailable || statusEngaged != false || durableLatchEngaged) {
                val code =
                    if (unavailable) "kill_switch_status_unavailable"
                    else "kill_switch_engaged"
                // The refusal code is stored and published along with fresh bundle status, so the
                // UI can show why connect was refused.
                lastErrorCode = code
                publishBundleStatus(statusJson)
                publishStatus()
                return CoreHostProtocol.reply(CoreHostProtocol.Code.KILL_SWITCH_REFUSED, code)
                    .put("last_error", code)
            }
        }
        consentPending = false
        // Any trace of a previous session forces a teardown first: a non-IDLE state, Core not
        // confirmed stopped, or a tracked generation.
        var replacement = state != HostState.IDLE || !coreConfirmedStopped() || sessions.currentGeneration() > 0L
        if (replacement) {
            // Tear the existing session down before starting a replacement.
            val snapshotCleared = clearSnapshotForStop(STOP_REASON_REPLACEMENT)
            setState(HostState.STOPPING)
            val old = sessions.currentGeneration().takeIf { it > 0L }
            // The service is asked to stop before the Core stop barrier, as in disconnectLocked.
            env.requestServiceStop(epoch.id, old)
            // A teardown that is not confirmed ends in STOP_FAILED, and no second Core is started
            // next to the first.
            if (!stopCoreLocked(old)) {
                setState(HostState.STOP_FAILED)
                val code = CoreHostProtocol.Code.TEARDOWN_PENDING
                lastErrorCode = code.wire
                publishStatus()
                return CoreHostProtocol.reply(
                    code,
                    "Existing Core teardown was not confirmed; refusing replacement",
                )
            }
            // Waits up to teardownPollAttempts × pollIntervalMs, by default 8 × 250 = 2000 ms, for
            // Core to report stopped.
            var attempts = 0
            while (!coreConfirmedStopped() && attempts < config.teardownPollAttempts) {
                env.sleepMs(config.pollIntervalMs)
                attempts++
            }
            if (!coreConfirmedStopped()) {
                setState(HostState.STOP_FAILED)
                publishStatus()
                return CoreHostProtocol.reply(
                    CoreHostProtocol.Code.TEARDOWN_PENDING,
                    "Core teardown budget (2s) exhausted; refusing to start a second Core",
                )
            }
            // What the status tells of the replaced session goes with it.
            pending = null
            descriptor = null
            // The old Core is gone, but the connect is refused so that it does not write a new
            // snapshot over one that could not be cleared.
            if (!snapshotCleared) {
                val stop = "replacement_snapshot_failed"
                lastStop = StopRecord(stop, env.wallMs())
                if (!env.persistLastStop(stop, lastStop!!.atMs)) {
                    env.log('E', "Could not persist last-stop evidence reason=$stop")
                }
                setState(HostState.IDLE)
                publishStatus()
                return CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INTERNAL,
                    "Previous session snapshot could not be cleared",
                )
            }
            val stop = "replaced"
            lastStop = StopRecord(stop, env.wallMs())
            if (!env.persistLastStop(stop, lastStop!!.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=$stop")
            }
        }
        try {
            // Initialization failure leaves the state IDLE; failure() attaches the core's last
            // error and runtime status.
            core.ensureInitialized()
        } catch (e: Throwable) {
            env.log('E', "Core initialization failed, cannot connect: ${e.message}", e)
            setState(HostState.IDLE)
            publishStatus()
            return failure(CoreHostProtocol.Code.CORE_START_FAILED, e.message ?: "core init failed")
        }
        setState(HostState.STARTING)
        // Cleared so that an engine-ready record from the previous session does not show while
        // this one is starting.
        lastEngineReady = null
        // The previous session has already been torn down above when replacement is true.
        val generation = sessions.beginConnect(stopExisting = replacement)
        val startFailure = startEngineLocked(
            generation = generation,
            configJson = request.configJson,
            hydraConfigJson = request.hydraConfigJson,
        )
        // startEngineLocked has already stopped the generation, set IDLE and published (and, for
        // start_failed or not_running, recorded the stop).
        if (startFailure != null) return startFailure
        // Reached only when Core is confirmed running and the generation is marked connected.
        serverIp = request.serverIp
        val baseDescriptor = request.descriptor ?: SessionDescriptor(
            null,
            null,
            null,
            env.wallMs(),
            SessionOrigin.UI,
        )
        val uiDescriptor = baseDescriptor.copy(origin = SessionOrigin.UI)
        // The snapshot is not written here: it is persisted once the TUN is confirmed.
        pending = Pending(generation, request.configJson, request.hydraConfigJson, request.serverIp, uiDescriptor)
        bundle.onEngineStarted(SessionOrigin.UI)
        publishBundleStatus()
        // The deadline gives the UI awaitingTunDeadlineMs to obtain consent and bring up the TUN
        // before this generation is stopped.
        setState(HostState.AWAITING_TUN)
        armAwaitingDeadline(generation)
        publishStatus()
        return CoreHostProtocol.ok().put("epoch", epoch.id).put("generation", generation)
    }

    /** Running per the lifecycle oracle (state 2), falling back to the legacy running flag. */
    private fun coreConfirmedRunning(): Boolean {
        // A null lifecycle means the core cannot report it. The fallback treats an unreadable
        // running flag as not running.
        val lifecycle = safe { core.lifecycleState() }
        if (lifecycle != null) return lifecycle == 2
        return safe { core.isRunning() } ?: false
    }

    private fun coreConfirmedStopped(stopResultCode: Int? = null): Boolean {
        // legacyRunning is true only when the lifecycle read fails; an isRunning value that cannot
        // be read counts as running, so the answer leans toward "not stopped".
        val lifecycle = safe { core.lifecycleState() }
        // Without a lifecycle oracle, the legacy running flag is passed on (unknown counts as running).
        val legacyRunning = lifecycle == null && (safe { core.isRunning() } ?: true)
        return CoreStopConfirmation.isStopped(stopResultCode, lifecycle, legacyRunning)
    }

    private fun startEngineLocked(
        generation: Long,
        configJson: String,
        hydraConfigJson: String?,
    ): JSONObject? {
        // Mark Core as starting before the native start call.
        env.sentinelCoreStarting()
        if (!hydraConfigJson.isNullOrBlank()) {
            // A failed subscription is only logged; the start continues without it.
            val sub = safe { core.hydraSubscribe(hydraConfigJson) } ?: -1
            if (sub != 0) {
                env.log('W', "Hydra subscribe failed before core start: $sub")
            }
        }
        // Starts at -1 so that a throwing start() is handled as a nonzero return code.
        var rc = -1
        try {
            rc = core.start(configJson)
        } catch (e: Throwable) {
            env.log('E', "Core start threw: ${e.message}", e)
        }
        if (rc != 0) {
            // Built before the stop so that last_error reflects the start failure and not the
            // stop.
            val failure = failure(CoreHostProtocol.Code.CORE_START_FAILED, "Rust core start() returned $rc")
            env.log('E', "Rust core start() returned $rc lastError=${failure.optString("last_error")}")
            // The stop result is not looked at here; the state goes to IDLE either way.
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            val stop = "start_failed"
            lastStop = StopRecord(stop, env.wallMs())
            if (!env.persistLastStop(stop, lastStop!!.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=$stop")
            }
            publishStatus()
            return failure
        }
        var polls = 0
        // Waits up to runningPollAttempts × pollIntervalMs, by default 20 × 250 = 5000 ms. The
        // reported time is polls × interval, e.g. 20 polls gives 5000 ms.
        while (polls < config.runningPollAttempts && !coreConfirmedRunning()) {
            env.sleepMs(config.pollIntervalMs)
            polls++
        }
        if (!coreConfirmedRunning()) {
            val elapsedMs = polls * config.pollIntervalMs
            val failure =
                failure(
                    CoreHostProtocol.Code.CORE_START_FAILED,
                    "Core failed to enter running state after ${elapsedMs}ms",
                )
            env.log('E', failure.optString("message"))
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            val stop = "not_running"
            lastStop = StopRecord(stop, env.wallMs())
            if (!env.persistLastStop(stop, lastStop!!.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=$stop")
            }
            publishStatus()
            return failure
        }
        // A generation that became stale while starting is stopped, never adopted.
        if (!sessions.markConnected(generation)) {
            env.log('W', "Core generation $generation became stale before VPN startup; stopping it")
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            publishStatus()
            return failure(CoreHostProtocol.Code.STALE, "generation became stale")
        }
        // Sampling is tied to the generation; stopCoreLocked ends it for the same generation.
        env.startSentinelSampling(generation)
        env.log('I', "Rust core started and running (took ~${polls * config.pollIntervalMs}ms, generation=$generation)")
        return null
    }

    private fun disconnectLocked(reason: String): Pair<Boolean, Boolean> {
        // Persist the stop intent first, then stop Core.
        var persisted = true
        try {
            // User and notification stops keep the snapshot but mark it user-stopped. Every other
            // reason, including the default clear reason, deletes the snapshot.
            val result =
                if (reason == STOP_REASON_USER || reason == STOP_REASON_NOTIFICATION) {
                    env.markSnapshotUserStopped(true)
                } else {
                    env.clearSnapshot()
                }
            if (result == SnapshotMutationResult.FAILED) {
                blockHeadlessRestore(reason)
                persisted = false
            }
        } catch (error: Throwable) {
            env.log('E', "Could not persist VPN stop reason=$reason", error)
            blockHeadlessRestore(reason)
            persisted = false
        }
        // Only a positive generation is treated as a live stop target.
        val gen = sessions.currentGeneration().takeIf { it > 0L }
        env.log('D', "Stopping Rust core (generation=$gen)...")
        // No live generation and Core already stopped: just settle to IDLE.
        if (gen == null && coreConfirmedStopped()) {
            cancelTimers()
            pending = null
            descriptor = null
            vpnEstablished = false
            // A persistence failure is recorded in the reason, e.g. "user" becomes
            // "user_snapshot_failed".
            lastStop = StopRecord(if (!persisted) "${reason}_snapshot_failed" else reason, env.wallMs())
            if (!env.persistLastStop(lastStop!!.reason, lastStop!!.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=${lastStop!!.reason}")
            }
            setState(HostState.IDLE)
            publishStatus()
            return true to persisted
        }
        setState(HostState.STOPPING)
        // The service is asked to stop before the Core stop barrier.
        env.requestServiceStop(epoch.id, gen)
        val stopped = stopCoreLocked(gen)
        finishStopLocked(stopped, if (!persisted) "${reason}_snapshot_failed" else reason)
        if (!stopped) {
            env.log('E', "Rust core stop was not confirmed; keeping lifecycle fail-closed")
        }
        return stopped to persisted
    }

    private fun finishStopLocked(stopped: Boolean, stopReason: String) {
        // Timers are cancelled and the established flag is dropped in both outcomes.
        cancelTimers()
        vpnEstablished = false
        // Only a confirmed stop clears the session's pending and descriptor and records lastStop.
        // A failed stop keeps them and goes to STOP_FAILED.
        if (stopped) {
            pending = null
            descriptor = null
            lastStop = StopRecord(stopReason, env.wallMs())
            if (!env.persistLastStop(lastStop!!.reason, lastStop!!.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=${lastStop!!.reason}")
            }
            setState(HostState.IDLE)
        } else {
            setState(HostState.STOP_FAILED)
            lastErrorCode = "stop_failed"
        }
        publishStatus()
    }

    /**
     * Synchronous teardown with explicit verification: the generation is released only when
     * the stop result and the lifecycle both confirm that Core stopped.
     */
    private fun stopCoreLocked(generation: Long?): Boolean {
        // beginStop rejects a generation that is not the tracked one, or a repeated stop.
        if (!sessions.beginStop(generation)) {
            // With no tracked generation and Core already stopped, the stop is idempotent.
            if (sessions.currentGeneration() == 0L && coreConfirmedStopped()) {
                return true
            }
            env.log(
                'D',
                "Ignored duplicate/stale Core stop request: expected=$generation " +
                    "active=${sessions.currentGeneration()} state=${sessions.state()}",
            )
            return false
        }
        // A null argument falls back to the current positive generation, so unscoped stops still
        // release the right one.
        val stopTarget = generation ?: sessions.currentGeneration().takeIf { it > 0L }
        val rc = try {
            core.stop()
        } catch (e: Throwable) {
            env.log('E', "Failed to stop core: ${e.message}", e)
            null
        }
        // The stop return code goes in as the stop result code. It is null when stop() threw, and
        // then only the lifecycle read can confirm the stop.
        if (!coreConfirmedStopped(rc)) {
            // The generation is marked as failing to stop rather than released, and the method
            // returns false so callers fail closed.
            sessions.markStopFailed(stopTarget)
            val lifecycle = safe { core.lifecycleState() }
            env.log(
                'E',
                "Core stop was not confirmed: rc=$rc lifecycle=$lifecycle generation=$stopTarget",
            )
            return false
        }
        // Sentinel and sampling are updated, serverIp is cleared, and only then is the generation
        // released.
        env.sentinelCoreStopped()
        if (stopTarget != null) env.stopSentinelSampling(stopTarget)
        serverIp = null
        sessions.markStopped(stopTarget)
        return true
    }

    private fun stopSessionLocked(generation: Long, reason: String, clearSnapshot: Boolean) {
        // The snapshot is cleared first and only when requested. Its failure is recorded in the
        // stop reason, e.g. "consent_denied_snapshot_failed".
        val snapshotFailed = clearSnapshot && !clearSnapshotForStop(reason)
        vpnEstablished = false
        val stopped = stopCoreLocked(generation)
        finishStopLocked(stopped, if (snapshotFailed) "${reason}_snapshot_failed" else reason)
    }

    private fun failure(code: CoreHostProtocol.Code, message: String): JSONObject {
        // The core's last error and runtime status are added when they can be read, and the code
        // also becomes lastErrorCode.
        val response = CoreHostProtocol.reply(code, message)
        safe { core.lastError() }?.let { response.put("last_error", it) }
        safe { core.runtimeStatus() }?.let { response.put("runtime_status", it) }
        lastErrorCode = code.wire
        return response
    }

    private fun blockHeadlessRestore(reason: String) {
        // The in-memory block takes effect at once. The durable evidence uses the reason with a
        // "_snapshot_failed" suffix, and if that write fails the block lasts only as long as this
        // process.
        restoreBlocked = true
        val persisted =
            try {
                env.persistLastStop("${reason}_snapshot_failed", env.wallMs())
            } catch (e: Throwable) {
                env.log('E', "Could not persist headless-restore block for $reason", e)
                false
            }
        if (!persisted) {
            env.log('E', "Headless-restore block is process-local because durable stop evidence failed for $reason")
        }
    }

    private fun flowFenceMatches(epochId: Long, generation: Long): Boolean =
        epochId == epoch.id &&
            generation >= 0L &&
            generation == sessions.currentGeneration()

    private fun bundleFingerprint(): String =
        "${latch.isEngaged()}|$bundleStatusSeq|${bundle.replayLogSize()}"

    private fun bundleOpLocked(method: String, args: JSONObject, bytes: ByteArray?): JSONObject {
        // Releasing the latch is handled before the ABI check, so it works on every core.
        if (method == "bundle.release_latch") {
            val scope = KillSwitchLatch.ReleaseScope.fromWire(CoreHostProtocol.optStringOrNull(args, "scope"))
            val released = bundle.releaseLatch(scope, CoreHostProtocol.optStringOrNull(args, "keep_owner"))
            return CoreHostProtocol.ok().put("released", released).put("kill_switch_latched", latch.isEngaged())
        }
        if (jniAbi() < 2) {
            return CoreHostProtocol.reply(
                CoreHostProtocol.Code.UNSUPPORTED,
                "core lacks JNI ABI 2 bundle exports",
            )
        }
        // Read-only methods skip initialization, so querying status or capability never brings up
        // the core.
        if (method !in READ_ONLY_BUNDLE_METHODS) {
            try {
                core.ensureInitialized()
            } catch (e: Throwable) {
                env.log('E', "bundle op $method: core init failed: ${e.message}", e)
                return CoreHostProtocol.reply(
                    CoreHostProtocol.Code.CORE_START_FAILED,
                    e.message ?: "core init failed",
                )
            }
        }
        if (method == "bundle.set_session_key") {
            // A blank hex skips the debugger check; only a non-blank key is refused while key
            // installation is not allowed.
            val hex = args.optString("hex", "")
            if (!hex.isBlank() && !env.keyInstallAllowed()) {
                env.log('W', "Session key refused: the core host is being debugged or traced")
                return CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INVALID_ARGUMENT,
                    "session key refused: core host is being debugged",
                )
            }
        }
        // -3: missing argument, -4: unknown method, null: export unavailable.
        val rc: Int? =
            try {
                // Missing inputs map to -3 before any bundle call. The capability and status
                // methods return 0 without calling the bundle, since their data is read below.
                when (method) {
                    "bundle.activate" ->
                        CoreHostProtocol.optStringOrNull(args, "bundle_id").let { if (it == null) -3 else bundle.activate(it) }
                    "bundle.clear_remote_kill_switch" -> {
                        val switchId = CoreHostProtocol.optStringOrNull(args, "switch_id")
                        val sequence = CoreHostProtocol.optPositiveLong(args, "sequence")
                        if (switchId != null && sequence != null) {
                            bundle.clearRemoteKillSwitch(switchId, sequence)
                        } else {
                            -3
                        }
                    }
                    "bundle.set_session_key" -> bundle.setSessionKey(args.optString("hex", ""))
                    "bundle.load_many" -> if (bytes == null) -3 else bundle.loadMany(bytes)
                    "bundle.clear_kill_switch" -> bundle.clearKillSwitch()
                    "bundle.set_kill_switch" -> bundle.setKillSwitch()
                    "bundle.capability" -> 0
                    "bundle.status" -> 0
                    "bundle.set_client_identity" ->
                        bundle.setClientIdentity(args.optString("identity_json", "{}"))
                    else -> -4
                }
            } catch (e: Throwable) {
                // A throw inside a bundle call becomes rc -1 and goes on to the generic ok-with-rc
                // reply, with last_error attached.
                env.log('E', "bundle op $method threw: ${e.message}", e)
                -1
            }
        if (rc == null) {
            return CoreHostProtocol.reply(
                CoreHostProtocol.Code.UNSUPPORTED,
                "core lacks JNI ABI 2 bundle exports",
            )
        }
        if (rc == -3) {
            return CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "missing argument for $method")
        }
        if (rc == -4) {
            return CoreHostProtocol.unsupported(method)
        }
        // Status is read after every accepted method so that the latch observation and the reply
        // reflect the operation's effect.
        val status = safe { core.bundleStatus() }
        bundle.observeStatus(status)
        val response = CoreHostProtocol.ok().put("rc", rc)
        // The core's last error is added for negative codes and for a clear_remote_kill_switch
        // result of 1.
        if (rc < 0 || method == "bundle.clear_remote_kill_switch" && rc == 1) {
            safe { core.lastError() }?.let { response.put("last_error", it) }
        }
        if (status != null) {
            response.put("status_json", status)
        }
        if (method == "bundle.capability") {
            safe { core.bundleCapability() }?.let { response.put("capability_json", it) }
        }
        // Only mutating methods emit a bundle_status event; read-only queries just return
        // status_json.
        if (status != null && method !in READ_ONLY_BUNDLE_METHODS) {
            publishBundleStatus(status)
        }
        return response
    }

    private fun noteEngineReady(generation: Long, origin: SessionOrigin, report: BundleSession.ReplayReport?) {
        // The record starts unacknowledged; a matching ackEngineReady sets acked later.
        val ready = EngineReady(generation, origin, env.wallMs(), report)
        lastEngineReady = ready
        events.publish(
            CoreHostProtocol.newMessage()
                .put("type", "engine_ready")
                .put("epoch", epoch.id)
                .put("engine_ready", ready.toJson()),
        )
    }

    /**
     * The default argument reads the core when the function is called. A null status emits nothing
     * and leaves bundleStatusSeq unchanged.
     */
    private fun publishBundleStatus(statusJson: String? = safe { core.bundleStatus() }) {
        if (statusJson == null) return
        bundleStatusSeq += 1
        events.publish(
            CoreHostProtocol.newMessage()
                .put("type", "bundle_status")
                .put("seq", bundleStatusSeq)
                .put("status_json", statusJson),
        )
    }

    private fun publishStatus() {
        seq += 1
        // Built entirely from current fields and fresh core or env reads. No earlier envelope is
        // reused.
        val status =
            CoreHostProtocol.newMessage()
                .put("type", "status")
                .put("epoch", epoch.id)
                .put("pid", epoch.pid)
                .put("seq", seq)
                .put("generation", sessions.currentGeneration())
                .put("state", state.wire)
                .put("state_since_ms", stateSinceMs)
                .put("vpn_established", vpnEstablished && state == HostState.CONNECTED)
                .put("core_lifecycle", safe { core.lifecycleState() } ?: JSONObject.NULL)
                .put("snapshot_present", env.snapshotPresent())
                .put("mode", mode)
                .put("jni_abi", jniAbi)
                .put("ui_attached", isUiAttached)
                .put("ui_foreground", isUiForeground)
                .put("security", env.securityPosture())
                .put(
                    "bundle",
                    JSONObject()
                        .put("kill_switch_engaged", latch.isEngaged())
                        .put("status_seq", bundleStatusSeq)
                        .put("replay_log_size", bundle.replayLogSize()),
                )
        serviceStartSource?.let { status.put("service_start_source", it) }
        if (serviceStartCount > 0L) status.put("service_start_count", serviceStartCount)
        // A confirmed descriptor takes precedence; otherwise the pending session's descriptor is
        // shown while it awaits the TUN.
        descriptor?.let { status.put("descriptor", it.toJson()) }
            ?: pending?.let { status.put("descriptor", it.descriptor.toJson()) }
        lastStop?.let { status.put("last_stop", JSONObject().put("reason", it.reason).put("at_ms", it.atMs)) }
        lastErrorCode?.let { status.put("last_error_code", it) }
        lastEngineReady?.let { status.put("last_engine_ready", it.toJson()) }
        // Stored before the event goes out, so a hello arriving right after sees at least this
        // envelope.
        statusRef.set(status)
        events.publish(status)
    }

    /**
     * A started generation waiting for its TUN. A null configJson marks a restore or recycle,
     * whose snapshot is already persisted.
     */
    data class Pending(
        val generation: Long,
        val configJson: String?,
        val hydraConfigJson: String?,
        val serverIp: String?,
        val descriptor: SessionDescriptor,
    )

    /**
     * Engine-ready record for one generation, with the bundle replay report from the start and
     * whether the UI acknowledged it.
     */
    data class EngineReady(
        val generation: Long,
        val origin: SessionOrigin,
        val atMs: Long,
        val replay: BundleSession.ReplayReport?,
        val acked: Boolean = false,
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject =
            JSONObject()
                .put("generation", generation)
                .put("origin", origin.wire)
                .put("at_ms", atMs)
                .put("acked", acked)
                .also { obj -> replay?.let { obj.put("replay", it.toJson()) } }
    }

    /**
     * One UI connect. requestId keys the reply cache, and a null descriptor is replaced by a fresh
     * UI descriptor.
     */
    data class ConnectRequest(
        val requestId: String?,
        val configJson: String,
        val hydraConfigJson: String?,
        val serverIp: String?,
        val descriptor: SessionDescriptor?,
    )

    private fun setState(newState: HostState) {
        /**
         * Only a real transition updates stateSinceMs, so repeated calls keep the original
         * timestamp.
         */
        if (state != newState) {
            state = newState
            stateSinceMs = env.wallMs()
        }
    }

    private fun armAwaitingDeadline(generation: Long) {
        // Re-arming replaces the previous timer, so a generation has only one live deadline.
        awaitingDeadline?.cancel()
        awaitingDeadline =
            env.schedule(config.awaitingTunDeadlineMs) {
                // The callback re-checks the generation because the timer can outlive a
                // replacement or stop.
                if (!sessions.isCurrent(generation)) {
                    return@schedule
                }

                when (state) {
                    HostState.AWAITING_TUN -> {
                        // While the UI is attached and the consent dialog is showing, extend the
                        // deadline instead of stopping.
                        if (isUiAttached && consentPending) {
                            env.log('D', "Tunnel still awaiting consent with the UI in front; extending generation=$generation")
                            armAwaitingDeadline(generation)
                            return@schedule
                        }
                        env.log('W', "Tunnel not established within ${config.awaitingTunDeadlineMs}ms; stopping generation=$generation")
                        env.requestServiceStop(epoch.id, generation)
                        stopSessionLocked(generation, "awaiting_tun_deadline", clearSnapshot = true)
                    }

                    HostState.RESTORING,
                    HostState.RECYCLING,
                    -> {
                        env.log('W', "Internal restart not established in time; stopping generation=$generation")
                        // Restore and recycle have no UI in front, so the service is shut down
                        // before the generation is stopped.
                        dataPlane?.shutdownService(true)
                        stopSessionLocked(generation, "internal_restart_deadline", clearSnapshot = true)
                    }

                    else -> Unit
                }
            }
    }

    private fun post(task: () -> Unit) {
        // Every lifecycle mutation goes through this single executor, which orders it against all
        // the others.
        lifecycle.execute {
            try {
                task()
            } catch (e: Throwable) {
                // One throwing task must not kill the lifecycle thread.
                env.log('E', "Session controller task threw: ${e.message}", e)
            }
        }
    }

    /**
     * Converts any Throwable from a core or env read into null, so callers can apply their own
     * fallback, e.g. `?: 1` for the ABI.
     */
    private fun <T> safe(block: () -> T): T? = try {
        block()
    } catch (_: Throwable) {
        null
    }

    // ── Recycle: restart Core from the persisted snapshot ─────────────────────

    /**
     * Restarts a connected background session on a new generation from the persisted snapshot.
     * [onDone] receives whether the new generation was started.
     */
    fun recycle(reason: String, onDone: (Boolean) -> Unit = {}) = post {
        val host = dataPlane
        // Recycling applies only to a connected background session with a data-plane host and no
        // engaged latch.
        if (state != HostState.CONNECTED || isUiForeground || host == null || latch.isEngaged()) {
            env.log('D', "Recycle ($reason) skipped: state=$state ui=$isUiForeground host=${host != null}")
            onDone(false)
            return@post
        }
        // The same restore block that refuses headless start also refuses a recycle, since both
        // depend on the persisted snapshot.
        if (restoreBlocked || env.restoreBlocked()) {
            env.log('E', "Recycle ($reason) refused because snapshot persistence failed")
            onDone(false)
            return@post
        }
        val snapshot = env.loadSnapshot()
        if (snapshot == null) {
            env.log('W', "Recycle ($reason) skipped: no persisted session")
            onDone(false)
            return@post
        }
        val old = sessions.currentGeneration().takeIf { it > 0L }
        // The new state and the cleared established flag are published before the data plane is
        // released, so the UI never sees CONNECTED during the restart.
        setState(HostState.RECYCLING)
        vpnEstablished = false
        publishStatus()
        // A data plane release that is not confirmed is only logged; the Core stop below goes
        // ahead anyway.
        if (!host.detachDataPlane()) {
            env.log('W', "Recycle: data plane release not confirmed")
        }
        // If the old Core cannot be confirmed stopped, the snapshot is cleared and the service is
        // shut down, and the session ends in STOP_FAILED.
        if (!stopCoreLocked(old)) {
            env.log('E', "Recycle: core stop not confirmed; stopping the session")
            val snapshotCleared = clearSnapshotForStop("recycle_stop_failed")
            host.shutdownService(true)
            finishStopLocked(
                false,
                if (!snapshotCleared) "recycle_stop_failed_snapshot_failed" else "recycle_stop_failed",
            )
            onDone(false)
            return@post
        }
        // Waits up to 8 × 250 = 2000 ms by default for Core to report stopped before the new
        // generation begins.
        var attempts = 0
        while (!coreConfirmedStopped() && attempts < config.teardownPollAttempts) {
            env.sleepMs(config.pollIntervalMs)
            attempts++
        }
        val generation = sessions.beginConnect(stopExisting = true)
        setState(HostState.RECYCLING)
        // On failure startEngineLocked already recorded "start_failed" or "not_running" (nothing
        // when the generation went stale). That record is replaced only when the snapshot could
        // not be cleared.
        if (startEngineLocked(generation, snapshot.configJson, snapshot.hydraConfigJson) != null) {
            val snapshotCleared = clearSnapshotForStop("recycle_start_failed")
            host.shutdownService(true)
            if (!snapshotCleared) {
                val stop = "recycle_start_failed_snapshot_failed"
                lastStop = StopRecord(stop, env.wallMs())
                if (!env.persistLastStop(stop, lastStop!!.atMs)) {
                    env.log('E', "Could not persist last-stop evidence reason=$stop")
                }
            }
            onDone(false)
            return@post
        }
        serverIp = snapshot.serverIp
        // The confirmed descriptor of the running session comes first, then the snapshot's, then a
        // fresh recycle descriptor.
        val baseDescriptor =
            descriptor
                ?: snapshot.descriptor
                ?: SessionDescriptor(null, null, null, env.wallMs(), SessionOrigin.RECYCLE)
        // configJson is null, so the snapshot is kept as it is. Only the start time and origin of
        // the descriptor are refreshed.
        pending = Pending(
            generation,
            null,
            snapshot.hydraConfigJson,
            snapshot.serverIp,
            baseDescriptor.copy(startedAtMs = env.wallMs(), origin = SessionOrigin.RECYCLE),
        )
        val report = bundle.onEngineStarted(SessionOrigin.RECYCLE)
        publishBundleStatus()
        noteEngineReady(generation, SessionOrigin.RECYCLE, report)
        armAwaitingDeadline(generation)
        publishStatus()
        env.log('I', "Recycle ($reason): generation $old -> $generation")
        // Called last, after the status shows the new generation. Its TUN callback reaches
        // onTunEstablished, which moves RECYCLING to CONNECTED.
        host.establishDataPlane(epoch.id, generation)
        onDone(true)
    }

    companion object {
        /**
         * Stop reasons. User and notification stops keep the snapshot marked as user-stopped;
         * every other reason clears it in disconnectLocked.
         */
        const val STOP_REASON_USER = "user"
        const val STOP_REASON_CLEAR = "clear"
        const val STOP_REASON_NOTIFICATION = "notification"
        const val STOP_REASON_ACCOUNT_BOUNDARY = "account_boundary"
        private const val STOP_REASON_REPLACEMENT = "replacement"
        private const val STOP_REASON_REVOKE = "revoke"
        // Bundle methods that neither initialize the core nor republish bundle status.
        private val READ_ONLY_BUNDLE_METHODS =
            setOf("bundle.status", "bundle.capability")
        // Upper bound for a pending-flows reply, measured in UTF-16 bytes.
        private const val MAX_FLOW_REPLY_UTF16_BYTES = 256L * 1024L
    }
}
