/*
 * Every message starts from newMessage, which stamps the protocol version, and reply adds a result
 * code plus an optional text. On the way in, decode and codeOf never throw. Blank or unparsable
 * text becomes a bare versioned message, and a missing or unrecognised code reads as INTERNAL, so
 * a garbled reply counts as a failure rather than success. The method-name sets group the wire
 * names so callers can check membership, and uiTimeoutMs picks how long the UI waits for each
 * method's reply.
 */
package com.daltenor.app.corehost

import org.json.JSONObject

// Wire contract shared by the local and remote core hosts: method names, message
// keys and reply codes.
object CoreHostProtocol {

    /**
     * Written under KEY_V by newMessage, so every reply built here carries it; versionOf reads it
     * back from incoming messages.
     */
    const val VERSION = 1

    // retained-flow JNI ABI
    const val RETAINED_FLOW_JNI_ABI = 3

    // transport-level error strings the client returns when no core reply exists
    const val ERROR_HOST_UNAVAILABLE = "core_host_unavailable"
    const val ERROR_HOST_DIED = "core_host_died"
    const val ERROR_HOST_TIMEOUT = "core_host_timeout"

    // --- method wire names ---
    const val M_CONNECT = "connect"
    const val M_CONSENT_RESULT = "consent_result"
    const val M_CONSENT_PENDING = "consent_pending"
    const val M_DISCONNECT = "disconnect"
    const val M_QUERY_LAST_ERROR = "query.last_error"
    const val M_QUERY_RUNTIME_STATUS = "query.runtime_status"
    const val M_QUERY_CAPABILITIES = "query.capabilities"
    const val M_QUERY_HYDRA_STATUS = "query.hydra_status"
    const val M_QUERY_EGRESS_TRAFFIC = "query.egress_traffic"
    const val M_QUERY_TRAFFIC_SPEED = "query.traffic_speed"
    const val M_QUERY_RECENT_FLOWS = "query.recent_flows"
    const val M_QUERY_PENDING_FLOWS = "query.pending_flows"
    const val M_ACKNOWLEDGE_UPLOADED_FLOWS = "command.acknowledge_uploaded_flows"
    const val M_PROBE_LATENCY = "probe.latency"
    const val M_PROBE_LATENCY_EX = "probe.latency_ex"
    const val M_DEBUG_SET = "debug.set"
    const val M_DEBUG_TAIL = "debug.tail"
    const val M_DEBUG_CLEAR = "debug.clear"
    const val M_DEBUG_TRIGGER = "debug.trigger"
    const val M_SENTINEL_UPDATE = "sentinel.update"
    const val M_UI_FOREGROUND = "ui.foreground"
    const val M_BUNDLE_STATUS = "bundle.status"
    const val M_BUNDLE_CAPABILITY = "bundle.capability"
    const val M_BUNDLE_LOAD_MANY = "bundle.load_many"
    const val M_BUNDLE_ACTIVATE = "bundle.activate"
    const val M_BUNDLE_SET_KILL_SWITCH = "bundle.set_kill_switch"
    const val M_BUNDLE_CLEAR_KILL_SWITCH = "bundle.clear_kill_switch"
    const val M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH = "bundle.clear_remote_kill_switch"
    const val M_BUNDLE_SET_CLIENT_IDENTITY = "bundle.set_client_identity"
    const val M_BUNDLE_SET_SESSION_KEY = "bundle.set_session_key"
    const val M_BUNDLE_RELEASE_LATCH = "bundle.release_latch"
    const val M_ENGINE_READY_ACK = "engine_ready.ack"

    /**
     * Holds every method constant declared above (32 names); isKnownMethod tests membership here,
     * so a new method constant must also be added to this set.
     */
    val METHODS: Set<String> = setOf(
        M_CONNECT, M_CONSENT_RESULT, M_CONSENT_PENDING, M_DISCONNECT,
        M_QUERY_LAST_ERROR, M_QUERY_RUNTIME_STATUS, M_QUERY_CAPABILITIES,
        M_QUERY_HYDRA_STATUS, M_QUERY_EGRESS_TRAFFIC, M_QUERY_TRAFFIC_SPEED,
        M_QUERY_RECENT_FLOWS, M_QUERY_PENDING_FLOWS, M_ACKNOWLEDGE_UPLOADED_FLOWS,
        M_PROBE_LATENCY, M_PROBE_LATENCY_EX,
        M_DEBUG_SET, M_DEBUG_TAIL, M_DEBUG_CLEAR, M_DEBUG_TRIGGER,
        M_SENTINEL_UPDATE, M_UI_FOREGROUND,
        M_BUNDLE_STATUS, M_BUNDLE_CAPABILITY, M_BUNDLE_LOAD_MANY, M_BUNDLE_ACTIVATE,
        M_BUNDLE_SET_KILL_SWITCH, M_BUNDLE_CLEAR_KILL_SWITCH, M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH,
        M_BUNDLE_SET_CLIENT_IDENTITY, M_BUNDLE_SET_SESSION_KEY, M_BUNDLE_RELEASE_LATCH,
        M_ENGINE_READY_ACK,
    )

    /**
     * Each entry here is also in METHODS.
     */
    val PASSIVE_METHODS: Set<String> = setOf(
        M_BUNDLE_STATUS,
        M_QUERY_TRAFFIC_SPEED,
        M_SENTINEL_UPDATE,
        M_UI_FOREGROUND,
    )

    // methods that carry a payload
    val PAYLOAD_METHODS: Set<String> = setOf(M_CONNECT, M_BUNDLE_LOAD_MANY)

    // posted one-way; the client never waits for a reply
    val FIRE_AND_FORGET: Set<String> = setOf(M_SENTINEL_UPDATE, M_UI_FOREGROUND)

    /**
     * Each wire string equals the constant's own name; parsing goes through fromWire, which
     * compares against wire and not against the enum name.
     */
    enum class Code(val wire: String) {
        OK("OK"),
        UNSUPPORTED("UNSUPPORTED"),
        INVALID_ARGUMENT("INVALID_ARGUMENT"),
        BUSY("BUSY"),
        KILL_SWITCH_REFUSED("KILL_SWITCH_REFUSED"),
        STALE("STALE"),
        TEARDOWN_PENDING("TEARDOWN_PENDING"),
        CORE_START_FAILED("CORE_START_FAILED"),
        CORE_NOT_RUNNING("CORE_NOT_RUNNING"),
        PAYLOAD_TOO_LARGE("PAYLOAD_TOO_LARGE"),
        INTERNAL("INTERNAL"),
        // transport-level codes
        IPC_TIMEOUT("IPC_TIMEOUT"),
        HOST_DIED("HOST_DIED"),
        HOST_UNAVAILABLE("HOST_UNAVAILABLE"),
        ;

        companion object {
            /**
             * Any null or unmatched value falls back to INTERNAL instead of throwing; for example,
             * "FOO" or a lowercase "ok" both give INTERNAL.
             */
            fun fromWire(value: String?): Code = values().firstOrNull { it.wire == value } ?: INTERNAL
        }
    }

    // an absent version, or one below 1, reads as 1
    fun versionOf(obj: JSONObject?): Int {
        // Worked cases: no "v" key gives 1, {"v":0} gives 1, {"v":"x"} gives 1 through optInt's
        // default, and {"v":3} gives 3.
        if (obj == null || !obj.has(KEY_V)) return 1
        return obj.optInt(KEY_V, 1).takeIf { it >= 1 } ?: 1
    }

    fun newMessage(): JSONObject = JSONObject().put(KEY_V, VERSION)

    fun ok(): JSONObject = reply(Code.OK)

    fun reply(code: Code, message: String? = null): JSONObject {
        val obj = newMessage().put(KEY_CODE, code.wire)
        // A null or empty message leaves KEY_MESSAGE out of the reply entirely.
        if (!message.isNullOrEmpty()) obj.put(KEY_MESSAGE, message)
        return obj
    }

    fun decode(text: String?): JSONObject {
        // The fallback holds only "v" and no code key, so codeOf on it yields INTERNAL.
        if (text.isNullOrBlank()) return newMessage()
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            newMessage()
        }
    }

    fun codeOf(reply: JSONObject?): Code {
        if (reply == null) return Code.INTERNAL
        // A missing code becomes "", which matches no wire value, so it maps to INTERNAL.
        return Code.fromWire(reply.optString(KEY_CODE, ""))
    }

    fun isOk(reply: JSONObject?): Boolean = codeOf(reply) == Code.OK

    // Maps transport-level codes to the client's error strings; null for any other code.
    fun hostErrorString(code: Code): String? = when (code) {
        Code.HOST_UNAVAILABLE -> ERROR_HOST_UNAVAILABLE
        Code.HOST_DIED -> ERROR_HOST_DIED
        Code.IPC_TIMEOUT -> ERROR_HOST_TIMEOUT
        else -> null
    }

    /**
     * A null method is written out as the text "null" in the message.
     */
    fun unsupported(method: String?): JSONObject =
        reply(Code.UNSUPPORTED, "unsupported method: ${method ?: "null"}")

    fun isKnownMethod(method: String?): Boolean = method != null && method in METHODS

    fun optStringOrNull(obj: JSONObject, key: String): String? {
        // The isNull check matters because org.json's optString turns a JSON null into the text
        // "null"; an empty string is also treated as absent.
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.ifEmpty { null }
    }

    // Non-positive or absent values read as unknown (null).
    fun optPositiveLong(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // A non-numeric value also reads as null, because optLong falls back to 0.
        return obj.optLong(key, 0L).takeIf { it > 0L }
    }

    // Per-method UI reply timeout.
    fun uiTimeoutMs(method: String, args: JSONObject): Long = when (method) {
        // Slow operations get longer waits. Connect gets 30 s and bundle loading 20 s. Disconnect
        // and the kill-switch and activate calls get 10 s. Consent and identity/key setting get 5
        // s, and every other method falls through to 3 s.
        M_CONNECT -> 30000L
        M_DISCONNECT -> 10000L
        M_BUNDLE_ACTIVATE, M_BUNDLE_CLEAR_KILL_SWITCH, M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH,
        M_BUNDLE_SET_KILL_SWITCH -> 10000L
        M_BUNDLE_LOAD_MANY -> 20000L
        M_CONSENT_RESULT, M_BUNDLE_SET_CLIENT_IDENTITY, M_BUNDLE_SET_SESSION_KEY -> 5000L
        // Two clamped probe timeouts plus slack.
        M_PROBE_LATENCY_EX, M_PROBE_LATENCY -> {
            // Examples: timeout_ms 1000 gives 1000*2+5000 = 7000 ms; 100 is raised to 500 for 6000
            // ms; 300000 is cut to 120000 for 245000 ms; absent gives 5000 for 15000 ms.
            val perProbeMs = args.optLong("timeout_ms", 5000L).coerceIn(500L, 120000L)
            perProbeMs * 2 + 5000L
        }
        else -> 3000L
    }

    // message keys
    const val KEY_V = "v"
    const val KEY_TYPE = "type"
    const val KEY_METHOD = "method"
    const val KEY_REQUEST_ID = "request_id"
    const val KEY_CODE = "code"
    const val KEY_MESSAGE = "message"
    const val KEY_GENERATION = "generation"
    const val KEY_PAYLOAD_LEN = "payload_len"
    const val KEY_PAYLOAD_SHA256 = "payload_sha256"

    // event types
    const val EVENT_STATUS = "status"
    const val EVENT_BUNDLE_STATUS = "bundle_status"
    const val EVENT_ENGINE_READY = "engine_ready"
    const val KEY_EPOCH = "epoch"
}
