/*
 * Converts a session snapshot to JSON and back, using snake_case keys and SessionOrigin.wire for
 * the origin. toJson leaves out null strings, and fromJson maps missing, null or empty strings
 * back to null, so absent fields survive a round trip.
 */
package com.daltenor.app.vpnproc

import org.json.JSONObject

/**
 * Snapshot of a session (node, route mode, session id, start time, origin)
 * that can be written to and read back from JSON.
 */
data class SessionDescriptor(
    val nodeHash: String?,
    val routeMode: String?,
    val connectionSessionId: String?,
    val startedAtMs: Long,
    val origin: SessionOrigin,
) {
    /**
     * Null string fields are omitted rather than written as JSON null; started_at_ms and origin
     * are always present.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        if (nodeHash != null) put("node_hash", nodeHash)
        if (routeMode != null) put("route_mode", routeMode)
        if (connectionSessionId != null) put("connection_session_id", connectionSessionId)
        put("started_at_ms", startedAtMs)
        put("origin", origin.wire)
    }

    companion object {
        /**
         * A null object gives null. A started_at_ms that is missing, 0 or negative falls back to
         * defaultStartedAtMs.
         */
        fun fromJson(json: JSONObject?, defaultStartedAtMs: Long): SessionDescriptor? {
            if (json == null) return null
            // A key that is missing, holds JSON null or holds an empty string all read as null.
            fun optStr(key: String): String? =
                if (json.has(key) && !json.isNull(key)) json.optString(key).takeIf { it.isNotEmpty() } else null
            return SessionDescriptor(
                nodeHash = optStr("node_hash"),
                routeMode = optStr("route_mode"),
                connectionSessionId = optStr("connection_session_id"),
                startedAtMs = json.optLong("started_at_ms", defaultStartedAtMs).takeIf { it > 0L }
                    ?: defaultStartedAtMs,
                origin = SessionOrigin.fromWire(optStr("origin")),
            )
        }
    }
}
