package com.daltenor.app

/**
 * Tracks the core epoch/generation whose data plane the VPN service owns, so that late or
 * stale start/stop commands cannot act on a newer session. 0 means no generation is owned.
 * Thread-safe.
 */
class VpnServiceGenerationGuard {
    enum class StartDecision { ACCEPT, DUPLICATE, REPLACE_DATA_PLANE, REJECT }

    private var ownedEpoch = 0L
    private var ownedGeneration = 0L
    private var destroyed = false

    /**
     * Only the controller's active epoch/generation may start, and never after destroy or below
     * the owned generation. A start that is not rejected takes ownership before returning.
     */
    @Synchronized
    fun acceptStart(
        requestedEpoch: Long,
        requestedGeneration: Long,
        activeEpoch: Long,
        activeGeneration: Long,
    ): StartDecision {
        // A generation of 0 (a missing extra, or no active session) is never current.
        if (destroyed || requestedGeneration <= 0L) return StartDecision.REJECT
        if (requestedEpoch != activeEpoch || requestedGeneration != activeGeneration) return StartDecision.REJECT
        if (ownedGeneration > 0L && requestedEpoch == ownedEpoch) {
            if (requestedGeneration < ownedGeneration) return StartDecision.REJECT
            if (requestedGeneration == ownedGeneration) return StartDecision.DUPLICATE
        }
        // A newer generation (or a new epoch) while one is owned swaps the data plane.
        val decision = if (ownedGeneration > 0L) StartDecision.REPLACE_DATA_PLANE else StartDecision.ACCEPT
        ownedEpoch = requestedEpoch
        ownedGeneration = requestedGeneration
        return decision
    }

    /**
     * Refuses only a stop for an older generation of the owned epoch; a stop without a
     * generation (0) is unscoped and accepted.
     */
    @Synchronized
    fun acceptStop(requestedEpoch: Long, requestedGeneration: Long): Boolean =
        !(requestedEpoch == ownedEpoch && requestedGeneration in 1L until ownedGeneration)

    @Synchronized
    fun ownedEpoch(): Long = ownedEpoch

    @Synchronized
    fun ownedGeneration(): Long = ownedGeneration

    /** Marks the service destroyed, so every later start is rejected; null when none is owned. */
    @Synchronized
    fun generationForDestroy(): Long? {
        destroyed = true
        return ownedGeneration.takeIf { it > 0L }
    }
}
