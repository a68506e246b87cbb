/*
 * Returns true only when the process is neither bound nor running the VPN service and the
 * controller state is IDLE.
 */
package com.daltenor.app.vpnproc

internal object VpnProcessIdleExitPolicy {
    fun mayExit(
        boundToCore: Boolean,
        vpnServiceActive: Boolean,
        controllerState: HostState,
        @Suppress("UNUSED_PARAMETER") controllerBusy: Boolean = false,
    ): Boolean {
        if (boundToCore || vpnServiceActive) return false
        return controllerState == HostState.IDLE
    }
}
