package com.daltenor.app.corehost

import android.app.Service

import org.json.JSONObject

/**
 * The UI side's view of the core host, in this process ([LocalCoreHost]) or in `:vpn`
 * ([RemoteCoreHost]).
 */
interface CoreHost {
    /** The mode's wire name: "single" or "split". */
    val mode: String

    /** The VPN service class the host's process runs. */
    val vpnServiceClass: Class<out Service>

    /** The last status seen, or null when none was. */
    fun cachedStatus(): JSONObject?

    fun cachedStatusAgeMs(): Long

    /** A fresh status; [forceBind] may bind a host that isn't running. */
    fun fetchStatus(forceBind: Boolean): JSONObject?

    fun hostPresent(): Boolean

    /** Receives host events; null removes the listener. */
    fun setEventListener(listener: ((JSONObject) -> Unit)?)

    fun setUiForeground(foreground: Boolean)

    /** Issues [method]; [callback] receives exactly one reply. */
    fun call(
        method: String,
        args: JSONObject,
        payload: ByteArray?,
        forceBind: Boolean,
        callback: (JSONObject) -> Unit
    )
}
