package com.daltenor.app

/**
 * Admits sentinel writes only for the current sampling session: [start] hands out a new non-zero
 * token, and [stop] invalidates it. Thread-safe.
 */
class SentinelSamplingGate {
    private var lastToken = 0L
    private var current = 0L

    @Synchronized
    fun start(): Long {
        lastToken += 1
        current = lastToken
        return current
    }

    @Synchronized
    fun stop() {
        current = 0L
    }

    /** Token 0 is never accepted, so a write queued before any start is dropped. */
    @Synchronized
    fun accepts(token: Long): Boolean = token != 0L && token == current
}
