/*
 * Unit-tests the pure rules that pick and classify the previous process's exit, with no Android
 * runtime. selectForSession takes the earliest exit whose timestamp lies inside the window, with
 * both ends included. killClass and crashType map a reason and a status to a pair of labels, and a
 * null reason stands for no exit record.
 */
package com.daltenor.app

import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PreviousProcessExitPolicyTest {
    /**
     * Only the timestamp and the reason vary here; the other four fields are zero.
     */
    private fun exit(at: Long, reason: Int = ApplicationExitInfo.REASON_LOW_MEMORY) =
        PreviousProcessExit(at, reason, 0, 0, 0, 0)

    @Test
    fun selectsTheEarliestExitInsideTheSessionWindow() {
        val exits = listOf(exit(99), exit(150), exit(100), exit(200), exit(201))
        // Window 100..200: 99 and 201 fall outside, leaving 150, 100 and 200, and 100 is the
        // earliest even though it is listed third.
        assertEquals(100L, PreviousProcessExitPolicy.selectForSession(exits, 100, 200)?.timestampMs)
        // Both ends are inclusive: 200 is taken and 201 is not, whatever the list order.
        assertEquals(200L, PreviousProcessExitPolicy.selectForSession(listOf(exit(201), exit(200)), 100, 200)?.timestampMs)
        assertNull(PreviousProcessExitPolicy.selectForSession(listOf(exit(99), exit(201)), 100, 200))
    }

    @Test
    fun classifiesKillsApartFromCrashesAnrsAndOwnExits() {
        // reason (null = no record), status -> expected kill class, crash type
        val cases = listOf(
            Triple(null, 0, null to "unclean_exit"),
            Triple(ApplicationExitInfo.REASON_CRASH, 0, null to "java_crash"),
            Triple(ApplicationExitInfo.REASON_CRASH_NATIVE, 0, null to "native_crash"),
            Triple(ApplicationExitInfo.REASON_SIGNALED, 11, null to "native_crash"), // SIGSEGV
            Triple(ApplicationExitInfo.REASON_SIGNALED, 9, "signaled" to "process_killed"), // SIGKILL
            Triple(ApplicationExitInfo.REASON_ANR, 0, null to "anr"),
            Triple(ApplicationExitInfo.REASON_EXIT_SELF, 0, null to "exit_self"),
            Triple(ApplicationExitInfo.REASON_LOW_MEMORY, 0, "low_memory" to "process_killed"),
            Triple(999, 0, "unknown" to "process_killed"),
        )
        // Each row puts its reason and status in the failure message, so a mismatch names the
        // case.
        for ((reason, status, expected) in cases) {
            val actual = PreviousProcessExitPolicy.killClass(reason, status) to
                PreviousProcessExitPolicy.crashType(reason, status)
            assertEquals("reason=$reason status=$status", expected, actual)
        }
    }
}
