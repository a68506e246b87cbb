package com.daltenor.app

/**
 * Tracks the Core generation the VPN session controller owns: each connect begins a new,
 * increasing generation; 0 means none is tracked. A generation is released only by a confirmed
 * stop, so a failed stop keeps it tracked for a later retry. Thread-safe.
 */
class CoreSessionCoordinator {
    enum class State { IDLE, STARTING, RUNNING, STOPPING, STOP_FAILED }

    private var lastGeneration = 0L
    private var current = 0L
    private var state = State.IDLE

    @Synchronized
    fun currentGeneration(): Long = current

    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation > 0L && generation == current

    @Synchronized
    fun state(): State = state

    /**
     * Begins a new generation and makes it current. Only a connect that replaces an existing
     * session ([stopExisting]) may find a generation still tracked.
     */
    @Synchronized
    fun beginConnect(stopExisting: Boolean): Long {
        check(stopExisting || current == 0L) { "Core generation $current is still active" }
        lastGeneration += 1
        current = lastGeneration
        state = State.STARTING
        return current
    }

    /** Adopts a started Core; false when [generation] became stale while starting. */
    @Synchronized
    fun markConnected(generation: Long): Boolean {
        if (!isCurrent(generation) || state != State.STARTING) return false
        state = State.RUNNING
        return true
    }

    /**
     * Refuses a stale target or a stop already in progress. A null target means whatever is
     * current (or an untracked Core).
     */
    @Synchronized
    fun beginStop(generation: Long?): Boolean {
        if (state == State.STOPPING) return false
        if (generation != null && !isCurrent(generation)) return false
        state = State.STOPPING
        return true
    }

    /** The generation stays tracked, so a later stop for it can still pass [beginStop]. */
    @Synchronized
    fun markStopFailed(generation: Long?) {
        if (generation != null && generation != current) return
        state = State.STOP_FAILED
    }

    /** Releases the generation once its stop is confirmed. */
    @Synchronized
    fun markStopped(generation: Long?) {
        if (generation != null && generation != current) return
        current = 0L
        state = State.IDLE
    }
}
