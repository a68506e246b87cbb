package com.daltenor.app.corehost

/** Whether the `:vpn` process is running; UNKNOWN when the process list can't be read. */
enum class VpnProcessLiveness { PRESENT, ABSENT, UNKNOWN }
