/*
 * Saved session record holding configuration JSON, optional server address and descriptor, save
 * time and a user-stopped flag.
 */
package com.daltenor.app.vpnproc

data class SessionSnapshot(
    val configJson: String,
    val hydraConfigJson: String?,
    val serverIp: String?,
    val savedAtMs: Long,
    val descriptor: SessionDescriptor?,
    val userStopped: Boolean = false,
)
