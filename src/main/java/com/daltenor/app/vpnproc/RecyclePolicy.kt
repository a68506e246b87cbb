package com.daltenor.app.vpnproc

import android.net.NetworkCapabilities

/**
 * Network-recycle decisions. The caller supplies a `NetworkKey` extracted from
 * whatever callback it has; only [transportOf] touches Android types.
 *
 * Decides **when** a rebuild should fire, not how. All mutating entry points
 * are `synchronized` so `baseline`/`pending`/`history` stay coherent when
 * called from different threads.
 *
 * - baseline/pending: a change is only seen as "real" when the transport
 *   type actually changes (wifi->cellular etc.) vs. the last rebuilt baseline,
 *   and must stay put for [DEBOUNCE_MS] before it becomes a candidate, so
 *   short flaps/bursts collapse into one.
 * - rate limiting: at most [MAX_PER_WINDOW] rebuilds in [WINDOW_MS], spaced
 *   at least [MIN_INTERVAL_MS] apart.
 */
class RecyclePolicy(
    private val debounceMs: Long = DEBOUNCE_MS,
    private val minIntervalMs: Long = MIN_INTERVAL_MS,
    private val maxPerWindow: Int = MAX_PER_WINDOW,
    private val windowMs: Long = WINDOW_MS,
) {
    /**
     * Provider-neutral identity of the current underlying network.
     */
    data class NetworkKey(val id: String, val transport: String)

    /**
     * Null until the first non-null key, which is only adopted and never triggers a rebuild.
     */
    private var baseline: NetworkKey? = null
    private var pending: NetworkKey? = null
    /**
     * Only meaningful while pending is non-null.
     */
    private var pendingDueMs: Long = 0L
    private val history = ArrayDeque<Long>() // timestamps of executed rebuilds, oldest first

    /**
     * Returns the due time at which the caller should call shouldFire, or null when nothing is
     * scheduled. A null key leaves baseline and pending untouched.
     */
    @Synchronized
    fun onNetwork(key: NetworkKey?, nowMs: Long): Long? {
        if (key == null) return null // no underlying network — offline, never rebuild
        val base = baseline
        if (base == null) {
            baseline = key
            return null
        }
        if (key.id == base.id) {
            // Coming back to the baseline network drops any pending change, so a flap away and
            // back inside the debounce never fires.
            if (pending?.id != key.id) pending = null
            return null
        }
        // Each new key with a different transport restarts the debounce. For example, nowMs 10_000
        // gives a due time of 12_000.
        return if (key.transport != base.transport) {
            pending = key
            pendingDueMs = nowMs + debounceMs
            pendingDueMs
        } else {
            // Same transport, different network object: absorb without
            // rebuild, just adopt as the new baseline.
            baseline = key
            pending = null
            null
        }
    }

    /** Adopt a ready network as the new baseline without firing (init / explicit rebase). */
    @Synchronized
    fun rebase(key: NetworkKey?) {
        if (key != null) baseline = key
        pending = null
    }

    @Synchronized
    fun rebuildsInWindow(nowMs: Long): Int = history.count { nowMs - it <= windowMs }

    /**
     * Called when the debounce timer fires: true only if the pending change
     * is still valid (not superseded) and the rate limit allows it now.
     */
    @Synchronized
    fun shouldFire(nowMs: Long): Boolean {
        val p = pending ?: return false
        if (nowMs < pendingDueMs) return false
        // Drop timestamps older than the window, so the size check below counts only the last
        // windowMs.
        while (history.isNotEmpty() && nowMs - history.first() > windowMs) history.removeFirst()
        // Too soon after the last rebuild: pending is kept, so a later call can still fire it.
        if (history.lastOrNull()?.let { nowMs - it < minIntervalMs } == true) return false
        // The window is full, for example 6 rebuilds within 10 minutes. The change is adopted as
        // baseline without a rebuild, so it will not trigger again.
        if (history.size >= maxPerWindow) {
            baseline = p
            pending = null
            return false
        }
        history.addLast(nowMs)
        baseline = p
        pending = null
        return true
    }

    companion object {
        const val DEBOUNCE_MS = 2_000L
        const val MIN_INTERVAL_MS = 5_000L
        const val MAX_PER_WINDOW = 6
        const val WINDOW_MS = 10 * 60_000L

        /**
         * Wifi is checked first, so a network reporting both wifi and cellular counts as wifi.
         */
        fun transportOf(capabilities: NetworkCapabilities?): String = when {
            capabilities == null -> "unknown"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
