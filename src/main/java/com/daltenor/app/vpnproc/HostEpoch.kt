package com.daltenor.app.vpnproc

import java.security.SecureRandom
import org.json.JSONObject

/**
 * Identity of one core-host process lifetime: a random nonzero id, the pid and
 * the elapsed-realtime start time.
 */
data class HostEpoch(
    val id: Long,
    val pid: Int,
    val startedElapsedMs: Long,
) {
    /**
     * startedElapsedMs is elapsed realtime, so it is comparable only with other readings from the
     * same boot.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("pid", pid)
        .put("started_elapsed_ms", startedElapsedMs)

    companion object {
        fun create(
            pid: Int,
            startedElapsedMs: Long,
            random: SecureRandom = SecureRandom(),
        ): HostEpoch {
            var id: Long
            // Redraws until nonzero, so 0 is never a valid id.
            do {
                id = random.nextLong()
            } while (id == 0L)
            return HostEpoch(id, pid, startedElapsedMs)
        }
    }
}
