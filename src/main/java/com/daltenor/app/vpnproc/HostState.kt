/*
 * Maps each core-host lifecycle state to its wire string; fromWire reverses this and returns null
 * for null or unknown strings.
 */
package com.daltenor.app.vpnproc

/** Core-host lifecycle states and their wire names. */
enum class HostState(val wire: String) {
    IDLE("idle"),
    STARTING("starting"),
    AWAITING_TUN("awaiting_tun"),
    CONNECTED("connected"),
    STOPPING("stopping"),
    STOP_FAILED("stop_failed"),
    RECYCLING("recycling"),
    RESTORING("restoring");

    companion object {
        fun fromWire(value: String?): HostState? = entries.firstOrNull { it.wire == value }
    }
}
