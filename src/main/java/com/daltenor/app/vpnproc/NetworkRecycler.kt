package com.daltenor.app.vpnproc

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.SystemClock

/**
 * Schedules a connection recycle after network changes while the UI is in the background and
 * the host is connected; the timing decisions belong to [RecyclePolicy].
 */
internal class NetworkRecycler(
    private val controller: VpnSessionController,
    private val handler: Handler,
    private val policy: RecyclePolicy = RecyclePolicy(),
) {
    /**
     * One Runnable instance, so removeCallbacks can cancel the check already posted.
     */
    private val check = Runnable { fireIfDue() }

    private fun fireIfDue() {
        // State is checked again when the check fires, since it may have changed after scheduling.
        if (controller.isUiForeground) return
        if (controller.currentState() != HostState.CONNECTED) return
        if (policy.shouldFire(SystemClock.elapsedRealtime())) controller.recycle("network_change")
    }

    /**
     * Feeds a network change into the policy. In the background while connected it
     * reschedules the due check; otherwise it only rebases the policy on [network].
     */
    fun onNetwork(network: Network?, capabilities: NetworkCapabilities?) {
        val key = network?.let {
            RecyclePolicy.NetworkKey(it.toString(), RecyclePolicy.transportOf(capabilities))
        }
        if (controller.isUiForeground || controller.currentState() != HostState.CONNECTED) {
            // No check is scheduled here. A check already posted stays, and fireIfDue re-checks
            // state anyway.
            policy.rebase(key)
            return
        }
        val deadline = policy.onNetwork(key, SystemClock.elapsedRealtime())
        // A null deadline leaves any earlier posted check untouched.
        if (deadline != null) {
            // Removing first keeps at most one pending check.
            handler.removeCallbacks(check)
            // A deadline already past runs the check on the next loop turn.
            val delay = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            handler.postDelayed(check, delay)
        }
    }
}
