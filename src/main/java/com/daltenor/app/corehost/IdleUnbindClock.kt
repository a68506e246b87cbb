package com.daltenor.app.corehost

/**
 * Decides when the idle-unbind timer is cancelled or (re)started. Passive traffic (cached-only
 * calls, status pushes) never extends the binding: it may arm a timer that isn't running, but
 * never cancels or restarts one that is.
 */
internal class IdleUnbindClock {
    private var armed = false

    /** @return true when the pending timer must be cancelled (only for non-passive calls). */
    @Synchronized
    fun onSend(passive: Boolean): Boolean {
        if (passive) return false
        armed = false
        return true
    }

    /** @return true when the timer must be (re)started from now. */
    @Synchronized
    fun onIdle(passive: Boolean): Boolean {
        if (passive && armed) return false
        armed = true
        return true
    }

    /** The timer went off; the next idle point arms a new one. */
    @Synchronized
    fun onFired() {
        armed = false
    }
}
