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
     * result is true only if the binder ping failed and [vpnproc] is absent.
     */
    @Synchronized
    fun onTimeout(binderPingOk: Boolean, vpnproc: VpnProcessLiveness): Boolean {
        consecutiveTimeouts++
        if (consecutiveTimeouts < threshold) return false
        // The streak is reset whatever the verdict, so with threshold 3 another three timeouts are
        // needed before the next check.
        consecutiveTimeouts = 0
        // A host binder that still answers a ping means the timeouts are never read as process death.
        if (binderPingOk) return false
        return vpnproc == VpnProcessLiveness.ABSENT
    }

    /**
     * Boolean convenience: a false [vpnprocAlive] is treated as [VpnProcessLiveness.ABSENT].
     */
    fun onTimeout(binderPingOk: Boolean, vpnprocAlive: Boolean): Boolean =
        onTimeout(
            binderPingOk,
            if (vpnprocAlive) VpnProcessLiveness.PRESENT else VpnProcessLiveness.ABSENT,
        )
}
