package com.daltenor.app.corehost

// Core-host methods passed straight through, and which of them must not start
// the host process on their own.
object CoreHostPassthrough {

    // Methods that only run against an already-present host unless forced.
    val IF_PRESENT: Set<String> = setOf(
        CoreHostProtocol.M_BUNDLE_STATUS,
        CoreHostProtocol.M_BUNDLE_CAPABILITY,
        CoreHostProtocol.M_BUNDLE_LOAD_MANY,
        CoreHostProtocol.M_BUNDLE_ACTIVATE,
        CoreHostProtocol.M_BUNDLE_SET_KILL_SWITCH,
        CoreHostProtocol.M_BUNDLE_CLEAR_KILL_SWITCH,
        CoreHostProtocol.M_BUNDLE_SET_CLIENT_IDENTITY,
        CoreHostProtocol.M_BUNDLE_SET_SESSION_KEY,
        CoreHostProtocol.M_BUNDLE_RELEASE_LATCH,
        CoreHostProtocol.M_ENGINE_READY_ACK,
        CoreHostProtocol.M_QUERY_RECENT_FLOWS,
        CoreHostProtocol.M_QUERY_PENDING_FLOWS,
        CoreHostProtocol.M_ACKNOWLEDGE_UPLOADED_FLOWS,
        CoreHostProtocol.M_QUERY_CAPABILITIES,
    )

    // Methods passed through to the core host.
    val METHODS: Set<String> = setOf(
        CoreHostProtocol.M_BUNDLE_STATUS,
        CoreHostProtocol.M_BUNDLE_CAPABILITY,
        CoreHostProtocol.M_BUNDLE_LOAD_MANY,
        CoreHostProtocol.M_BUNDLE_ACTIVATE,
        CoreHostProtocol.M_BUNDLE_SET_KILL_SWITCH,
        CoreHostProtocol.M_BUNDLE_CLEAR_KILL_SWITCH,
        CoreHostProtocol.M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH,
        CoreHostProtocol.M_BUNDLE_SET_CLIENT_IDENTITY,
        CoreHostProtocol.M_BUNDLE_SET_SESSION_KEY,
        CoreHostProtocol.M_BUNDLE_RELEASE_LATCH,
        CoreHostProtocol.M_ENGINE_READY_ACK,
        CoreHostProtocol.M_QUERY_RECENT_FLOWS,
        CoreHostProtocol.M_QUERY_PENDING_FLOWS,
        CoreHostProtocol.M_ACKNOWLEDGE_UPLOADED_FLOWS,
        CoreHostProtocol.M_QUERY_CAPABILITIES,
        CoreHostProtocol.M_DEBUG_TRIGGER,
    )

    // A method may start the host when forced or when it is not in IF_PRESENT.
    fun maySpawn(method: String, forced: Boolean): Boolean = forced || method !in IF_PRESENT
}
