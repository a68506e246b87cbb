package com.daltenor.app.vpnproc

/**
 * Where a session came from; [wire] is the value used in JSON. Unknown or
 * missing wire values map to `UI`.
 */
enum class SessionOrigin(val wire: String) {
    UI("ui"),
    HEADLESS("headless"),
    RECYCLE("recycle");

    companion object {
        /**
         * Matching is exact and case-sensitive. Null, "UI" or any unknown value yields UI.
         */
        fun fromWire(wire: String?): SessionOrigin =
            values().firstOrNull { it.wire == wire } ?: UI
    }
}
