package com.daltenor.app

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.app.vpnproc.NetworkRecycler

/**
 * The VPN service of the `:vpn` process. Underlying-network changes feed a [NetworkRecycler],
 * which recycles a connected background session after the network changes.
 */
class RelayVpnServiceVpnProcess : RelayVpnService() {
    /** Built on the first network change; the core host is prepared before any tunnel exists. */
    private var recycler: NetworkRecycler? = null

    override fun onUnderlyingNetwork(network: Network?, capabilities: NetworkCapabilities?) {
        val controller = CoreHostRuntime.peek()?.controller ?: return
        val current = recycler ?: NetworkRecycler(controller, Handler(Looper.getMainLooper())).also { recycler = it }
        current.onNetwork(network, capabilities)
    }
}
