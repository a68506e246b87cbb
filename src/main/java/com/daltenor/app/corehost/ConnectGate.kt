package com.daltenor.app.corehost

/**
 * Single-flight gate for a recovery path.
 *
 * One recovery runs at a time; while it runs, new triggers can be deferred and are handed back
 * to the caller when the recovery ends.
 */
class ConnectGate {
    private var recovering = false
    private val deferred = ArrayList<Runnable>()

    /** @return true if the caller wins the gate; false means a recovery is already running. */
    @Synchronized
    fun begin(): Boolean {
        if (recovering) return false
        recovering = true
        return true
    }

    /** @return true if the trigger was deferred (returned by [end]); false means no recovery is running. */
    @Synchronized
    fun deferIfRecovering(task: Runnable): Boolean {
        // When false, the caller handles the trigger itself.
        if (!recovering) return false
        deferred.add(task)
        return true
    }

    /** Completes the recovery; returns the deferred triggers for the caller to run. */
    @Synchronized
    fun end(): List<Runnable> {
        // Clearing the flag and taking the list under one lock means no trigger is deferred after
        // the handover and then stranded.
        recovering = false
        // The copy is returned so the caller can run the triggers outside the lock.
        val out = deferred.toList()
        deferred.clear()
        return out
    }

    @Synchronized
    fun isRecovering(): Boolean = recovering
}
