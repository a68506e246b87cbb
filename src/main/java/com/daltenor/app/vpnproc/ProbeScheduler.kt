package com.daltenor.app.vpnproc

import java.util.concurrent.Executor

import org.json.JSONObject

/**
 * Dispatches probes onto one of two executor lanes and charges the time a probe spent queued
 * against its deadline.
 */
class ProbeScheduler(
    /** Executor for the general lane. */
    private val general: Executor,
    /** Executor for the liveness lane. */
    private val liveness: Executor,
    private val clock: () -> Long,
    /** Below this remaining budget a queued probe reports [STAGE_QUEUED_TIMEOUT] without running. */
    private val minRunMs: Long = 500,
) {
    enum class Lane(val wire: String) {
        GENERAL("general"),
        LIVENESS("liveness"),

        ;

        companion object {
            /**
             * null or unknown values fall back to GENERAL.
             */
            fun fromWire(value: String?): Lane = if (value == LIVENESS.wire) LIVENESS else GENERAL
        }
    }

    /**
     * Dispatches an entry onto its lane and runs [run] with the deadline that remains after
     * queueing, unless less than [minRunMs] is left.
     *
     * A rejected dispatch answers synchronously with a failure envelope, so the caller always
     * gets a reply.
     */
    fun submit(
        lane: Lane,
        timeoutMs: Long,
        run: (Long) -> String,
        reply: (String) -> Unit,
    ) {
        // Taken before dispatch, so time spent waiting in the executor queue counts against the
        // timeout.
        val enqueuedAt = clock()
        val executor = if (lane == Lane.LIVENESS) liveness else general
        try {
            // Catching Throwable also covers an executor's rejection exception.
            executor.execute { runProbe(enqueuedAt, timeoutMs, run, reply) }
        } catch (e: Throwable) {
            // The caller receives exactly one reply, so a rejection replies now and dispatches nothing.
            reply(errorJson("probe executor rejected the request: ${e.message}"))
        }
    }

    private fun runProbe(
        enqueuedAt: Long,
        timeoutMs: Long,
        run: (Long) -> String,
        reply: (String) -> Unit,
    ) {
        val queuedMs = clock() - enqueuedAt
        // Example: timeoutMs 3000 with 2700 queued leaves 300, below the default 500, so a queued
        // timeout is returned. With 1000 queued, run gets 2000.
        val remaining = timeoutMs - queuedMs
        val body =
            if (remaining < minRunMs) {
                queuedTimeout(queuedMs)
            } else {
                // The probe's own failure must not crash the lane or swallow its envelope.
                try {
                    run(remaining)
                } catch (e: Throwable) {
                    // Falls back to a fixed message when the exception has none.
                    errorJson(e.message ?: "latency probe failed")
                }
            }
        // Each dispatched probe replies exactly once, on either path.
        reply(body)
    }

    companion object {
        /** failure_stage for a request whose budget the queue consumed (probe_queued kind). */
        const val STAGE_QUEUED_TIMEOUT = "queued_timeout"

        /** Size of the general lane. */
        const val GENERAL_LANE_SIZE = 8

        fun queuedTimeout(queuedMs: Long) =
            JSONObject()
                .put("ok", false)
                .put("failure_kind", "probe_queued")
                .put("degraded", true)
                .put("failure_stage", STAGE_QUEUED_TIMEOUT)
                .put("queued_ms", queuedMs)
                .put("error", "probe queue saturated before the probe could start")
                .toString()

        fun errorJson(message: String) =
            JSONObject().put("ok", false).put("error", message).toString()
    }
}
