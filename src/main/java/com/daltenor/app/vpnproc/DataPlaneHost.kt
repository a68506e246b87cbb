package com.daltenor.app.vpnproc

/** The VPN service that carries the TUN for the controller's session. */
interface DataPlaneHost {
    /** Tears the data plane down; false when the teardown did not finish in time. */
    fun detachDataPlane(): Boolean
    /** Rebuilds the data plane for [generation] of [epoch]. */
    fun establishDataPlane(epoch: Long, generation: Long)
    fun shutdownService(unexpected: Boolean)
}
