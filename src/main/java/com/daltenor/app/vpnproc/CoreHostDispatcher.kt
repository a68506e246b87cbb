/*
 * Decodes named commands for the `:vpn` host and turns each into a call on the session controller,
 * the core port, the probe scheduler or the platform hooks, passing along a reply callback.
 * [dispatch] wraps the caller's sink so that a throwing sink is ignored, and wraps routing so that
 * a synchronous exception becomes an INTERNAL reply. [dispatchUnsafe] checks each command's
 * arguments and returns early with INVALID_ARGUMENT or UNSUPPORTED before any work starts.
 * Lifecycle, consent and bundle commands hand the reply to [controller]. Query commands and the
 * native debug trigger finish later on the [queries] executor, and latency probes finish through
 * [ProbeScheduler].
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.corehost.CoreHostProtocol

import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes the `:vpn` host's commands. Lifecycle decisions go to
 * [controller]; effects (core queries, platform hooks) sit behind
 * [CorePort]/[Platform].
 *
 * [dispatch] never throws: every failure becomes a
 * [CoreHostProtocol.Code.INTERNAL] reply through the [reply] sink.
 */
internal class CoreHostDispatcher(
    private val controller: VpnSessionController,
    private val core: CorePort,
    private val queries: Executor,
    private val probes: ProbeScheduler,
    private val platform: Platform,
) {
    /**
     * Host-side effects the dispatcher calls directly. [debugBuild] gates only the Java crash
     * kind, and a failure in [trafficSpeed] is turned into zero rates by the caller.
     */
    interface Platform {
        fun debugBuild(): Boolean
        fun triggerJavaCrash()
        fun debugSet(enabled: Boolean, expiresInMs: Long)
        fun debugClear()
        /** The last lines of the debug log. */
        fun debugTail(limit: Int): List<String>
        fun sentinelUpdate(update: JSONObject)
        /** Diagnostic TCP connect timing in ms; negative on failure. */
        fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long
        fun trafficSpeed(): Pair<Double, Double>
    }

    /**
     * Epoch and generation pair built only by [parseFlowFence] for the flow commands. Epoch is any
     * non-zero value and generation may be zero, unlike the consent commands, which need
     * generation > 0.
     */
    data class FlowFence(val epoch: Long, val generation: Long)

    fun hello(request: JSONObject): JSONObject = controller.hello(request)

    fun status(): JSONObject = controller.statusSnapshot()

    /**
     * Route one command. Failures are answered here through [reply]; a
     * throwing [reply] is swallowed.
     */
    fun dispatch(name: String?, args: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        /**
         * Every reply path goes through this wrapper, including replies sent later from executor
         * threads. Because a throwing sink never reaches the catch below, a failed reply cannot
         * trigger a second INTERNAL reply.
         */
        val guarded: (JSONObject) -> Unit = { result ->
            try {
                reply(result)
            } catch (_: Throwable) {
                // A failing sink has nobody left to tell.
            }
        }
        try {
            dispatchUnsafe(name, args, payload, guarded)
        } catch (t: Throwable) {
            // Only exceptions thrown on this thread before [dispatchUnsafe] returns are caught
            // here; tasks already queued on [queries] or [probes] run outside this try. An
            // exception with no message falls back to its class name, e.g. a bare
            // IllegalStateException replies "IllegalStateException".
            guarded(CoreHostProtocol.reply(CoreHostProtocol.Code.INTERNAL, t.message ?: t.javaClass.simpleName))
        }
    }

    private fun dispatchUnsafe(name: String?, request: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        // A null name matches no literal branch, so it falls through to the unsupported reply.
        when (name) {
            "connect" -> {
                if (payload == null) {
                    reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "connect needs a payload"))
                    return
                }
                // A malformed payload is a caller error, never a filled-in
                // default.
                val body = try {
                    // The payload is read as UTF-8 and must hold a JSON object. Text such as `[1]`
                    // or `abc` makes the constructor throw, and the catch below turns that into
                    // INVALID_ARGUMENT.
                    JSONObject(String(payload, Charsets.UTF_8))
                } catch (e: Exception) {
                    reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "connect payload is not JSON"))
                    return
                }
                val config = CoreHostProtocol.optStringOrNull(body, "config")
                if (config == null) {
                    reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "Config is null"))
                    return
                }
                // `request_id`, `server_ip` and `descriptor` come from the command args, while
                // `config` and `hydra` come from the payload body. The descriptor is parsed
                // against the current wall-clock time, and answering the request is left to the
                // controller.
                controller.connect(
                    VpnSessionController.ConnectRequest(
                        requestId = CoreHostProtocol.optStringOrNull(request, "request_id"),
                        configJson = config,
                        hydraConfigJson = CoreHostProtocol.optStringOrNull(body, "hydra"),
                        serverIp = CoreHostProtocol.optStringOrNull(request, "server_ip"),
                        descriptor = SessionDescriptor.fromJson(
                            request.optJSONObject("descriptor"),
                            System.currentTimeMillis(),
                        ),
                    ),
                    reply,
                )
            }

            "disconnect" -> controller.disconnect(
                CoreHostProtocol.optStringOrNull(request, "request_id"),
                // An absent or 0 epoch means no epoch fence.
                epochId = request.optLong("epoch", 0L)
                    .takeIf { it != 0L },
                generation = CoreHostProtocol.optPositiveLong(request, "generation"),
                reason = when {
                    // The first true flag wins. With both `account_boundary` and `user_stopped`
                    // set the reason is "account_boundary", and with neither it is "clear".
                    // Generation here goes through optPositiveLong, while epoch uses the
                    // zero-means-absent rule above.
                    request.optBoolean("account_boundary", false) -> "account_boundary"
                    request.optBoolean("user_stopped", false) -> "user"
                    else -> "clear"
                },
                reply = reply,
            )

            "consent_result" -> {
                // `granted` is the user's answer, not an earlier call's
                // residue: absent or a zero fence is a malformed request,
                // never an implicit `false` and never a reply-less drop.
                val epoch = request.optLong("epoch", 0L)
                val generation = request.optLong("generation", 0L)
                // Any non-zero epoch passes, negative ones included, but generation must be
                // strictly positive. For example, epoch -3 with generation 1 is accepted, and
                // generation 0 is rejected even when `granted` is present.
                if (epoch == 0L || generation <= 0L || !request.has("granted")) {
                    reply(CoreHostProtocol.reply(
                        CoreHostProtocol.Code.INVALID_ARGUMENT,
                        "epoch, generation and granted are required",
                    ))
                } else {
                    controller.consentResult(epoch, generation, request.optBoolean("granted"), reply)
                }
            }

            "consent_pending" -> {
                // Same contract as `consent_result`, for the pending bit.
                val epoch = request.optLong("epoch", 0L)
                val generation = request.optLong("generation", 0L)
                if (epoch == 0L || generation <= 0L || !request.has("pending")) {
                    reply(CoreHostProtocol.reply(
                        CoreHostProtocol.Code.INVALID_ARGUMENT,
                        "epoch, generation and pending are required",
                    ))
                } else {
                    controller.setConsentPending(epoch, generation, request.optBoolean("pending"), reply)
                }
            }

            "engine_ready.ack" -> {
                val epoch = request.optLong("epoch", 0L)
                val generation = request.optLong("generation", 0L)
                // Same fence check as the consent commands, but with no flag to require.
                if (epoch == 0L || generation <= 0L) {
                    reply(CoreHostProtocol.reply(
                        CoreHostProtocol.Code.INVALID_ARGUMENT,
                        "epoch and generation are required",
                    ))
                } else {
                    controller.ackEngineReady(epoch, generation, reply)
                }
            }

            "command.acknowledge_uploaded_flows" -> acknowledgeUploadedFlows(request, reply)

            "ui.foreground" -> {
                // A missing `foreground` counts as false. OK is sent right after the setter
                // returns; the controller is never given the reply.
                controller.setUiForeground(request.optBoolean("foreground", false))
                reply(CoreHostProtocol.ok())
            }

            "debug.trigger" -> debugTrigger(request, reply)

            "debug.set" -> {
                // A missing `expires_in_ms` is passed as 0 without clamping; what 0 means is up to
                // [Platform].
                platform.debugSet(request.optBoolean("enabled", false), request.optLong("expires_in_ms", 0L))
                reply(CoreHostProtocol.ok())
            }

            "debug.clear" -> {
                platform.debugClear()
                reply(CoreHostProtocol.ok())
            }

            "debug.tail" -> {
                // The limit defaults to 200 but is not range-checked here, unlike the flow
                // queries, so any int reaches [Platform.debugTail].
                val lines = platform.debugTail(request.optInt("limit", 200))
                reply(CoreHostProtocol.ok().put("lines", JSONArray(lines)))
            }

            "sentinel.update" -> {
                // A missing or non-object `update` is sent as an empty object rather than
                // rejected.
                platform.sentinelUpdate(request.optJSONObject("update") ?: JSONObject())
                reply(CoreHostProtocol.ok())
            }

            "probe.latency" -> probe(name, request, payload, reply)

            // The `_ex` variant returns a JSON bundle instead of the bare
            // latency.
            "probe.latency_ex" -> probe(name, request, payload, reply)

            "query.last_error", "query.hydra_status", "query.runtime_status" -> query(reply) {
                // The outer branch has already narrowed the name to three values, so the else arm
                // here is only `query.runtime_status`.
                when (name) {
                    "query.last_error" -> core.lastError()
                    "query.hydra_status" -> core.hydraStatus()
                    else -> core.runtimeStatus()
                }
            }

            "query.capabilities" -> query(reply) { core.capabilities() }

            "query.recent_flows" -> queries.execute {
                // The ABI check runs inside the executor task, so even the UNSUPPORTED answer
                // comes from the query thread. A core failure below still yields OK with a null
                // value.
                if (controller.jniAbi() < 2) {
                    reply(CoreHostProtocol.reply(
                        CoreHostProtocol.Code.UNSUPPORTED,
                        "core lacks nativeQueryRecentFlows",
                    ))
                    return@execute
                }
                // Out-of-range limits are clamped, not rejected: 0 becomes 1, 1000 becomes 500,
                // and a missing limit means 50.
                val limit = request.optInt("limit", 50).coerceIn(1, 500)
                val value = try {
                    core.recentFlows(limit)
                } catch (_: Throwable) {
                    null
                }
                reply(valueReply(value))
            }

            "query.pending_flows" -> queryPendingFlows(request, reply)

            // Egress traffic for one outbound tag, `proxy` by default. Same
            // value-or-null reply shape as the other queries.
            "query.egress_traffic" -> {
                // A missing `tag` selects the "proxy" outbound.
                val tag = CoreHostProtocol.optStringOrNull(request, "tag") ?: "proxy"
                query(reply) { core.egressTraffic(tag) }
            }

            // The network rate comes from [Platform], not the core, but it
            // still completes on the query pool.
            "query.traffic_speed" -> queries.execute {
                // A platform failure is reported as OK with 0.0 for both rates, so a reading of
                // zero does not show whether the query failed.
                val (up, down) = try {
                    platform.trafficSpeed()
                } catch (_: Throwable) {
                    Pair(0.0, 0.0)
                }
                reply(CoreHostProtocol.ok()
                    .put("upload", up)
                    .put("download", down))
            }

            "bundle.load_many",
            "bundle.status",
            "bundle.capability",
            "bundle.activate",
            "bundle.release_latch",
            "bundle.set_client_identity",
            "bundle.set_session_key",
            "bundle.set_kill_switch",
            "bundle.clear_kill_switch",
            "bundle.clear_remote_kill_switch",
            -> {
                // Only `load_many` requires a payload; the other bundle commands pass a possibly
                // null payload to the controller.
                if (name == "bundle.load_many" && payload == null) {
                    reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "load_many needs a payload"))
                    return
                }
                controller.bundleOp(name, request, payload, reply)
            }

            else -> reply(CoreHostProtocol.unsupported(name))
        }
    }

    private fun debugTrigger(request: JSONObject, reply: (JSONObject) -> Unit) {
        val kind = CoreHostProtocol.optStringOrNull(request, "kind")
        // `java_crash` deliberately maps to 0, like an unknown kind. On a non-debug build it
        // therefore reaches the code <= 0 check and is answered UNSUPPORTED.
        val code = when (kind) {
            "rust_panic" -> 1
            "segfault" -> 2
            "divzero" -> 3
            else -> 0
        }
        // A Java crash is only triggered on debug builds; the native
        // crash kinds stay available in every build.
        if (kind == "java_crash" && platform.debugBuild()) {
            // OK is sent before the crash because nothing can reply once the process goes down.
            reply(CoreHostProtocol.ok())
            platform.triggerJavaCrash()
            return
        }
        if (code <= 0) {
            reply(CoreHostProtocol.reply(
                CoreHostProtocol.Code.UNSUPPORTED,
                "debug trigger unavailable in this build",
            ))
            return
        }
        // Probe with kind 0 on the query pool first; only a core that
        // answers the probe gets the real trigger.
        queries.execute {
            val available = try {
                // Kind 0 works as a capability probe: a non-null result means the core can trigger
                // crashes, while a null result or a throw means it cannot.
                core.debugTrigger(0) != null
            } catch (_: Throwable) {
                false
            }
            if (!available) {
                reply(CoreHostProtocol.reply(
                    CoreHostProtocol.Code.UNSUPPORTED,
                    "core built without debug-crash-symbols",
                ))
                return@execute
            }
            reply(CoreHostProtocol.ok())
            // Give the OK reply time to go out before the core crashes.
            try {
                Thread.sleep(200)
                core.debugTrigger(code)
            } catch (_: Throwable) {
                // Failures are expected while the core goes down.
            }
        }
    }

    /** An integral JSON value as [Long]; anything else is null. */
    private fun integralLong(value: Any?): Long? {
        // Only boxed integral types pass. For example, 5 gives 5L, while 5.0, the string "5",
        // BigInteger or BigDecimal all give null.
        if (value is Byte || value is Short || value is Int || value is Long) {
            return (value as Number).toLong()
        }
        return null
    }

    private fun parseFlowFence(request: JSONObject, reply: (JSONObject) -> Unit): FlowFence? {
        val epoch = integralLong(request.opt("epoch"))
        val generation = integralLong(request.opt("generation"))
        // For example, epoch 7 with generation 0 is accepted, while epoch 0, a missing epoch or
        // generation -1 is rejected. Each rejection has already been answered when null is
        // returned.
        if (epoch == null || epoch == 0L || generation == null || generation < 0L) {
            reply(CoreHostProtocol.reply(
                CoreHostProtocol.Code.INVALID_ARGUMENT,
                "epoch and non-negative generation are required",
            ))
            return null
        }
        return FlowFence(epoch, generation)
    }

    private fun parseFlowLimit(request: JSONObject, reply: (JSONObject) -> Unit): Int? {
        // A missing limit means 200. A present but non-integral limit becomes Long.MIN_VALUE so it
        // fails the range check: 50.5, "50", 0 and 201 are all rejected.
        val limit = if (!request.has("limit")) 200L else integralLong(request.opt("limit")) ?: Long.MIN_VALUE
        if (limit !in 1..200) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "limit must be between 1 and 200"))
            return null
        }
        return limit.toInt()
    }

    private fun queryPendingFlows(request: JSONObject, reply: (JSONObject) -> Unit) {
        // The fence is checked before the limit, so a request that is wrong in both gets the fence
        // error. A null from either parser means the reply has already been sent.
        val fence = parseFlowFence(request, reply) ?: return
        val limit = parseFlowLimit(request, reply) ?: return
        controller.queryPendingFlows(fence.epoch, fence.generation, limit, reply)
    }

    /** Validates and canonicalizes the flow keys before handing them to [controller]. */
    private fun acknowledgeUploadedFlows(request: JSONObject, reply: (JSONObject) -> Unit) {
        val fence = parseFlowFence(request, reply) ?: return
        val keys = request.optJSONArray("keys")

        // A missing `keys`, a non-array `keys`, an empty array and an array longer than 200 are
        // all rejected the same way.
        if (keys == null || keys.length() !in 1..200) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "keys must contain between 1 and 200 entries"))
            return
        }
        val canonical = JSONArray()
        val seen = HashSet<String>(keys.length())
        val flowIdPattern = Regex("^[0-9a-fA-F]{32}$")
        for (index in 0 until keys.length()) {
            val key = keys.optJSONObject(index)
            // Non-object entries, non-string ids and anything other than exactly 32 hex digits all
            // give null. Lowercasing with Locale.ROOT makes ids that differ only in case
            // canonicalize the same, so the duplicate check below catches them.
            val flowId = (key?.opt("flow_id") as? String)?.takeIf(flowIdPattern::matches)?.lowercase(Locale.ROOT)
            // The revision must fit an unsigned 32-bit value and be non-zero: 1 through
            // 4294967295. Zero, negatives, 4294967296 and fractional numbers are rejected.
            val revision = integralLong(key?.opt("record_revision")) ?: Long.MIN_VALUE
            if (flowId == null || revision !in 1L..0xFFFF_FFFFL) {
                reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "each key needs a 32-hex flow_id and u32 record_revision"))
                return
            }
            // The dedup key joins id and revision, so the same flow_id may appear with different
            // revisions but not twice with the same one.
            if (!seen.add("$flowId:$revision")) {
                reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "keys must not contain duplicates"))
                return
            }
            canonical.put(JSONObject().put("flow_id", flowId).put("record_revision", revision))
        }
        // The size limit applies to the canonical UTF-8 text that will be forwarded, not to the
        // incoming request.
        if (canonical.toString().toByteArray(StandardCharsets.UTF_8).size > 64 * 1024) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "keys payload is too large"))
            return
        }
        // The raw key count equals the canonical array's length here, because every entry was
        // either appended or caused an early return.
        controller.acknowledgeUploadedFlows(fence.epoch, fence.generation, canonical.toString(), keys.length(), reply)
    }

    /**
     * Latency probe: core-backed when an outbound JSON is given, otherwise
     * a diagnostic TCP connect to host:port.
     */
    private fun probe(name: String?, request: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        // A payload takes precedence over an `outbound_json` arg, and its bytes are read as UTF-8.
        val outboundJson = when {
            payload != null -> String(payload, Charsets.UTF_8)
            else -> CoreHostProtocol.optStringOrNull(request, "outbound_json")
        }
        val diagnosticHost = CoreHostProtocol.optStringOrNull(request, "host")
        val diagnosticPort = request.optInt("port", 0)
        // The timeout is clamped, not rejected: 100 becomes 500, 300000 becomes 120000, and a
        // missing value means 5000.
        val timeoutMs = request.optLong("timeout_ms", 5_000L).coerceIn(500L, 120_000L)
        val lane = ProbeScheduler.Lane.fromWire(CoreHostProtocol.optStringOrNull(request, "lane"))
        val extended = name == "probe.latency_ex"

        // Runs as a [ProbeScheduler] work item with the clamped timeout;
        // the item receives its budget in ms when it starts.
        probes.submit(
            lane = lane,
            timeoutMs = timeoutMs,
            run = { budgetMs ->
                val timeoutMsInt = budgetMs.toInt()
                when {
                    // Branch order matters: an outbound JSON always wins over host and port. With
                    // neither, the plain probe returns "-1" and the extended probe returns an
                    // error bundle.
                    outboundJson != null -> {
                        // Initialize the core lazily before probing
                        // (idempotent).
                        core.ensureInitialized()
                        when {
                            extended -> core.testLatencyEx(outboundJson, timeoutMsInt)
                            else -> core.testLatency(outboundJson, timeoutMsInt).toString()
                        }
                    }
                    diagnosticHost != null && diagnosticPort > 0 -> {
                        val ms = platform.tcpConnectLatency(diagnosticHost, diagnosticPort, timeoutMsInt)
                        // The plain variant returns the bare number as text, e.g. 42 gives "42".
                        // The extended variant wraps the same number in a [legacyLatencyJson]
                        // bundle.
                        if (extended) legacyLatencyJson(ms) else ms.toString()
                    }
                    else -> if (extended) ProbeScheduler.errorJson("invalid latency probe request") else "-1"
                }
            },
            reply = { value -> reply(CoreHostProtocol.ok().put("value", value)) },
        )
    }

    /**
     * Shared by the simple queries. [source] runs on the executor, and an exception becomes a null
     * value, so callers get OK either way and cannot tell a failure from a real null.
     */
    private fun query(reply: (JSONObject) -> Unit, source: () -> String?) {
        queries.execute {
            val value = try {
                source()
            } catch (_: Throwable) {
                null
            }
            reply(valueReply(value))
        }
    }

    /**
     * JSONObject.NULL keeps the `value` key present; in org.json, putting a plain null removes the
     * key instead.
     */
    private fun valueReply(value: String?): JSONObject =
        CoreHostProtocol.ok().put("value", value ?: JSONObject.NULL)

    companion object {
        /** Build a `testLatencyEx`-shaped bundle from a bare latency in ms. */
        fun legacyLatencyJson(ms: Long): String {
            // A negative latency marks failure. For example, -1 gives ok=false with returned_ms
            // and cold_ms both -1, while 42 gives ok=true with both set to 42. warm_ms is always
            // null and used_cold_fallback is always true.
            val success = ms >= 0L
            return JSONObject()
                .put("ok", success)
                .put("returned_ms", ms)
                .put("cold_ms", ms)
                .put("warm_ms", JSONObject.NULL)
                .put("target", JSONObject.NULL)
                .put("target_label", JSONObject.NULL)
                .put("used_fallback_target", false)
                .put("used_cold_fallback", true)
                .toString()
        }
    }
}
