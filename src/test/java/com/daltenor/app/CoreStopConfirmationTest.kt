package com.daltenor.app

import org.junit.Assert.assertEquals
import org.junit.Test

class CoreStopConfirmationTest {
    @Test
    fun stopNeedsASuccessCodeAndAStoppedLifecycleOrLegacyFlag() {
        // stop code, lifecycle, legacy running -> stopped
        val cases = listOf(
            Triple(null, 0, true) to true, // stop() threw: the lifecycle alone confirms
            Triple(-1, 0, false) to false, // a failing stop code wins over a stopped lifecycle
            Triple(0, 2, false) to false, // lifecycle still running
            Triple(0, null, false) to true, // no lifecycle oracle: the legacy flag decides
            Triple(0, null, true) to false,
        )
        for ((input, expected) in cases) {
            val (rc, lifecycle, legacy) = input
            assertEquals("$input", expected, CoreStopConfirmation.isStopped(rc, lifecycle, legacy))
        }
    }
}
