package com.daltenor.app.security

/** Bounded per-sequence delivery retry used after a failed event callback. */
class ScreenCaptureRetryPolicy(
    private val maxRetries: Int = 3,
    private val baseDelayMs: Long = 250,
) {
    init {
        require(maxRetries >= 0) { "maxRetries must be non-negative" }
        require(baseDelayMs > 0) { "baseDelayMs must be positive" }
    }

    private val failures = mutableMapOf<Long, Int>()

    /** Return the next retry delay, or null once the event has exhausted retries. */
    @Synchronized
    fun nextDelayAfterFailure(sequence: Long): Long? {
        val currentFailures = failures[sequence] ?: 0
        val nextFailures = currentFailures + 1
        // With the defaults, failures one to three give delays of 250, 500 and 1000 ms; the fourth
        // returns null and clears the count.
        if (nextFailures > maxRetries) {
            failures.remove(sequence)
            return null
        }
        failures[sequence] = nextFailures
        // The shift is capped at 20 so the delay cannot overflow when maxRetries is large.
        val multiplier = 1L shl currentFailures.coerceAtMost(20)
        return baseDelayMs * multiplier
    }

    /** Clear retry state for one sequence after acknowledgement. */
    @Synchronized
    fun forget(sequence: Long) {
        failures.remove(sequence)
    }

    /** Drop all retry state when the Dart listener session changes. */
    @Synchronized
    fun reset() {
        failures.clear()
    }
}
