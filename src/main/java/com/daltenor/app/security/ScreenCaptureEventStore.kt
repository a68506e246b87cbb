/*
 * Holds a bounded set of unacknowledged capture events keyed by sequence, with every method
 * synchronized on the store. record adds an event, acknowledge removes one, and snapshot copies
 * them in insertion order.
 */
package com.daltenor.app.security

class ScreenCaptureEventStore(private val capacity: Int = 64) {
    private val pending = LinkedHashMap<Long, ScreenCaptureEvent>()
    private var nextSequence = 1L

    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    @Synchronized
    fun record(capturedAtEpochMs: Long): ScreenCaptureEvent {
        // Just before the counter would overflow, pending events are cleared and numbering
        // restarts at 1.
        if (nextSequence == Long.MAX_VALUE) {
            pending.clear()
            nextSequence = 1L
        }
        val event = ScreenCaptureEvent(nextSequence++, capturedAtEpochMs)
        pending[event.sequence] = event
        // The oldest entries are evicted first: with a capacity of 64, recording a 65th event
        // drops the earliest one.
        while (pending.size > capacity) {
            pending.remove(pending.entries.first().key)
        }
        return event
    }

    @Synchronized
    fun snapshot(): List<ScreenCaptureEvent> = pending.values.toList()

    @Synchronized
    fun acknowledge(sequence: Long): Boolean = pending.remove(sequence) != null

    @Synchronized
    fun contains(sequence: Long): Boolean = pending.containsKey(sequence)
}
