/*
 * Converts a SessionSnapshot to and from its JSON payload, leaving out blank optional fields on
 * encode and turning empty ones back into null on decode.
 */
package com.daltenor.app

import com.daltenor.app.vpnproc.SessionDescriptor
import com.daltenor.app.vpnproc.SessionSnapshot
import org.json.JSONObject

object SessionSnapshotPayload {
  fun decode(payload: JSONObject): SessionSnapshot? {
    // A missing or empty config rejects the whole payload with null.
    val config = payload.optString("config").takeIf { it.isNotEmpty() } ?: return null
    // A missing saved_at_ms reads as 0, and that value is also passed to the descriptor parser.
    val savedAtMs = payload.optLong("saved_at_ms")
    return SessionSnapshot(
      configJson = config,
      hydraConfigJson = payload.optString("hydra").takeIf { it.isNotEmpty() },
      serverIp = payload.optString("server_ip").takeIf { it.isNotEmpty() },
      savedAtMs = savedAtMs,
      descriptor = SessionDescriptor.fromJson(payload.optJSONObject("descriptor"), savedAtMs),
      userStopped = payload.optBoolean("user_stopped", false),
    )
  }

  fun encode(
    snapshot: SessionSnapshot,
    version: Int,
  ): JSONObject =
    JSONObject().apply {
      // The version is written here, but decode never reads it.
      put("v", version)
      put("config", snapshot.configJson)
      // Blank hydra or server_ip values are left out, so decode returns null for them.
      snapshot.hydraConfigJson?.takeIf(String::isNotBlank)?.let { put("hydra", it) }
      snapshot.serverIp?.takeIf(String::isNotBlank)?.let { put("server_ip", it) }
      put("saved_at_ms", snapshot.savedAtMs)
      // Written only when true, which matches decode's default of false.
      if (snapshot.userStopped) put("user_stopped", true)
      snapshot.descriptor?.let { put("descriptor", it.toJson()) }
    }
}
