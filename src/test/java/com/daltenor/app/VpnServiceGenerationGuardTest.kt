/*
 * Checks how VpnServiceGenerationGuard decides on start and stop requests keyed by an epoch and a
 * generation. Each test gets a fresh guard, so ownership taken by one acceptStart carries into the
 * later calls of the same test. acceptStart takes the request's epoch and generation, then the
 * controller's active epoch and generation. The assertions show which pairs take ownership, repeat
 * it, replace it or are refused, and how acceptStop and generationForDestroy read the owned pair.
 */
package com.daltenor.app

import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.ACCEPT
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.DUPLICATE
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.REJECT
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.REPLACE_DATA_PLANE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnServiceGenerationGuardTest {
    private val guard = VpnServiceGenerationGuard()

    @Test
    fun startsTakeOwnershipThenRepeatOrReplace() {
        assertEquals(ACCEPT, guard.acceptStart(7, 1, 7, 1))
        assertEquals(7L to 1L, guard.ownedEpoch() to guard.ownedGeneration())
        assertEquals(DUPLICATE, guard.acceptStart(7, 1, 7, 1))
        // Same epoch, generation 2 above the owned 1: the owned pair moves to (7, 2).
        assertEquals(REPLACE_DATA_PLANE, guard.acceptStart(7, 2, 7, 2))
        assertEquals(2L, guard.ownedGeneration())
        // A new epoch (a restarted controller) also swaps the owned data plane.
        assertEquals(REPLACE_DATA_PLANE, guard.acceptStart(8, 1, 8, 1))
        assertEquals(8L to 1L, guard.ownedEpoch() to guard.ownedGeneration())
    }

    @Test
    fun rejectsStartsThatAreNotTheActiveNewestGenerationAndKeepsOwnership() {
        assertEquals(REJECT, guard.acceptStart(7, 0, 7, 0)) // missing extra / no active session
        assertEquals(0L, guard.ownedGeneration())
        // Ownership is now (7, 3); every refused call below must leave it there.
        guard.acceptStart(7, 3, 7, 3)
        assertEquals(REJECT, guard.acceptStart(7, 2, 7, 3)) // not the controller's active one
        assertEquals(REJECT, guard.acceptStart(6, 3, 7, 3)) // another epoch than the active one
        // The headless restore passes its generation as the active one: only ownership rejects it.
        assertEquals(REJECT, guard.acceptStart(7, 2, 7, 2))
        assertEquals(7L to 3L, guard.ownedEpoch() to guard.ownedGeneration())
    }

    @Test
    fun stopIsRefusedOnlyForAnOlderGenerationOfTheOwnedEpoch() {
        guard.acceptStart(7, 3, 7, 3)
        // Generation 2 is older than the owned 3 in epoch 7, which is the only refused case here;
        // equal, newer, zero and foreign-epoch stops all pass.
        assertFalse(guard.acceptStop(7, 2))
        assertTrue(guard.acceptStop(7, 3))
        assertTrue(guard.acceptStop(7, 4))
        assertTrue(guard.acceptStop(7, 0)) // unscoped stop
        assertTrue(guard.acceptStop(6, 1)) // another epoch
    }

    @Test
    fun destroyReportsTheOwnedGenerationAndFencesLaterStarts() {
        assertNull(VpnServiceGenerationGuard().generationForDestroy())
        guard.acceptStart(7, 3, 7, 3)
        assertEquals(3L, guard.generationForDestroy())
        // (7, 4) matches the active pair and is newer than the owned 3, yet is refused once
        // destroy has read the generation.
        assertEquals(REJECT, guard.acceptStart(7, 4, 7, 4))
    }
}
