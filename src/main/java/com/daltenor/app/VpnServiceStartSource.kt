package com.daltenor.app

/** Why the VPN service was started; [wire] is the value reported in the host status. */
enum class VpnServiceStartSource(val wire: String) {
    ACTION_START("action_start"),
    ALWAYS_ON("always_on"),
    STICKY_RESTART("sticky_restart"),
    OTHER("other"),
}
