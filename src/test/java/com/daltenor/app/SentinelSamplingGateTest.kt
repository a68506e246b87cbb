/*
 * Checks that SentinelSamplingGate accepts only the token from its current start. The gate refuses
 * 0 before any start, the first token after stop, and a previous session's token after a new
 * start.
 */
package com.daltenor.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SentinelSamplingGateTest {
    @Test
    fun onlyTheCurrentSessionsTokenIsAccepted() {
        val gate = SentinelSamplingGate()
        assertFalse(gate.accepts(0)) // a write queued before any start
        val first = gate.start()
        assertNotEquals(0L, first)
        assertTrue(gate.accepts(first))
        gate.stop()
        assertFalse(gate.accepts(first))
        assertFalse(gate.accepts(0))
        val second = gate.start()
        assertNotEquals(first, second)
        assertFalse(gate.accepts(first)) // queued in the previous session
        assertTrue(gate.accepts(second))
    }
}
