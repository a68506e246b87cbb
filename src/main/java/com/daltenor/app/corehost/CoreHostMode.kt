package com.daltenor.app.corehost

/** Where the core runs: in the UI process, or split out into `:vpn`. */
enum class CoreHostMode(val wire: String) {
    SINGLE("single"),
    SPLIT("split");

    companion object {
        /** Null for a missing or unknown wire value. */
        fun fromWire(wire: String?): CoreHostMode? = values().firstOrNull { it.wire == wire }
    }
}
