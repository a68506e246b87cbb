package com.daltenor.app.corehost

/**
 * Classifies consecutive `status` call timeouts as a sign that the VPN process died.
 */
internal class StatusTimeoutDeathPolicy(private val threshold: Int = 3) {

    /**
     * Only touched inside the synchronized methods, so the streak is consistent across threads.
     */
    private var consecutiveTimeouts = 0

    /**
     * Records a successful reply; any reply is proof the peer is alive, so the
     * timeout streak resets.
     */
    @Synchronized
    fun onReply() {
        consecutiveTimeouts = 0
    }

    /**
     * Records one timeout. Once the streak reaches [threshold] it is reset, and the
     * result is true only if the VPN is not reported running and [vpnproc] is absent.
     */
    @Synchronized
    fun onTimeout(vpnRunning: Boolean, vpnproc: VpnProcessLiveness): Boolean {
        consecutiveTimeouts++
        if (consecutiveTimeouts < threshold) return false
        // The streak is reset whatever the verdict, so with threshold 3 another three timeouts are
        // needed before the next check.
        consecutiveTimeouts = 0
        // A VPN reported as running means the timeouts are never read as process death.
        if (vpnRunning) return false
        return vpnproc == VpnProcessLiveness.ABSENT
    }

    /**
     * Boolean convenience: a false [vpnprocAlive] is treated as [VpnProcessLiveness.ABSENT].
     */
    fun onTimeout(vpnRunning: Boolean, vpnprocAlive: Boolean): Boolean =
        onTimeout(
            vpnRunning,
            if (vpnprocAlive) VpnProcessLiveness.PRESENT else VpnProcessLiveness.ABSENT,
        )
}
