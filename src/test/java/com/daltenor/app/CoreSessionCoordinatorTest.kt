/*
 * Exercises CoreSessionCoordinator without Android. Each beginConnect yields a strictly larger
 * generation, and only the current generation can be marked connected or stopped. A failed stop
 * leaves the generation current, so the stop can be retried. The tests call its methods in the
 * order beginConnect, markConnected, beginStop, then markStopped or markStopFailed.
 */
package com.daltenor.app

import com.daltenor.app.CoreSessionCoordinator.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreSessionCoordinatorTest {
    private val sessions = CoreSessionCoordinator()

    @Test
    fun eachConnectBeginsANewerGenerationAndStaleOnesAreRefused() {
        assertFalse(sessions.isCurrent(0))
        val first = sessions.beginConnect(stopExisting = false)
        assertTrue(sessions.isCurrent(first))
        // A second connect without stopExisting, while one generation is live, throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { sessions.beginConnect(stopExisting = false) }
        assertTrue(sessions.markConnected(first))
        assertEquals(State.RUNNING, sessions.state())
        // stopExisting true supersedes the running generation, which then fails every check below.
        val second = sessions.beginConnect(stopExisting = true)
        assertTrue(second > first)
        assertFalse(sessions.isCurrent(first))
        assertFalse(sessions.markConnected(first)) // became stale while starting
        assertFalse(sessions.beginStop(first))
        sessions.markStopped(first) // a stale confirmation releases nothing
        assertEquals(second, sessions.currentGeneration())
        assertTrue(sessions.markConnected(second))
    }

    @Test
    fun aFailedStopKeepsTheGenerationForARetry() {
        val gen = sessions.beginConnect(stopExisting = false)
        sessions.markConnected(gen)
        assertTrue(sessions.beginStop(gen))
        assertFalse(sessions.beginStop(gen)) // already stopping
        // A failed stop sets STOP_FAILED but keeps the generation current, so beginStop accepts it
        // again.
        sessions.markStopFailed(gen)
        assertEquals(State.STOP_FAILED, sessions.state())
        assertTrue(sessions.isCurrent(gen))
        assertTrue(sessions.beginStop(gen))
        sessions.markStopped(gen)
        // After a clean stop the current generation reads 0, which isCurrent never accepts.
        assertEquals(0L, sessions.currentGeneration())
        assertEquals(State.IDLE, sessions.state())
        // An untracked stop (null) passes, and generations are never reused.
        assertTrue(sessions.beginStop(null))
        sessions.markStopped(null)
        assertTrue(sessions.beginConnect(stopExisting = false) > gen)
    }
}
