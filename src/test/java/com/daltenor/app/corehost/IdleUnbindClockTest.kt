package com.daltenor.app.corehost

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IdleUnbindClockTest {
    private val clock = IdleUnbindClock()

    @Test
    fun onlyActiveCallsCancelOrRestartTheTimer() {
        assertTrue(clock.onIdle(passive = false))
        assertFalse(clock.onSend(passive = true)) // passive call leaves the running timer
        assertFalse(clock.onIdle(passive = true)) // and does not restart it
        assertTrue(clock.onSend(passive = false))
        assertTrue(clock.onIdle(passive = false))
        assertTrue(clock.onIdle(passive = false)) // active idle restarts a running timer
    }

    @Test
    fun passiveTrafficArmsATimerOnlyWhenNoneIsRunning() {
        assertTrue(clock.onIdle(passive = true)) // nothing armed yet
        assertFalse(clock.onIdle(passive = true))
        clock.onFired()
        assertTrue(clock.onIdle(passive = true))
        clock.onSend(passive = false) // cancelled by an active call
        assertTrue(clock.onIdle(passive = true))
    }
}
