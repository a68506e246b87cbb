/*
 * Exits the :vpn process once it has no binding, its VPN service is stopped and the host
 * controller reports idle. Each hook returns early outside the VPN process role, so calls from
 * other processes change nothing. Unbinding or stopping the VPN service posts a check to the main
 * thread after a grace delay. Binding or starting the VPN service cancels that check. A check that
 * finds no host, or a host that is not idle, posts another check while the process is still
 * unbound and inactive.
 */
package com.daltenor.app.vpnproc

import android.app.Service
import android.os.Handler
import android.os.Looper

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.ProcessRole

internal object VpnProcessIdleExit {
    /**
     * Each check runs 2 seconds after it is scheduled.
     */
    private const val GRACE_MS = 2_000L

    private val main = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var bound = false
    private var vpnServiceActive = false

    fun onBound(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        bound = true
        cancel()
    }

    fun onUnbound(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        bound = false
        // Losing the last binding stops the service and starts the idle countdown.
        service.stopSelf()
        schedule()
    }

    fun onVpnServiceStarted(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        vpnServiceActive = true
        cancel()
    }

    fun onVpnServiceStopped(service: Service) {
        if (ProcessRole.current(service) != ProcessRole.VPN) return
        vpnServiceActive = false
        schedule()
    }

    private fun schedule() {
        // Only one check can be pending, so scheduling again replaces the earlier check.
        cancel()
        pending = Runnable {
            pending = null
            val host = CoreHostRuntime.peek()
            if (host == null) {
                if (!bound && !vpnServiceActive) schedule()
                return@Runnable
            }
            if (VpnProcessIdleExitPolicy.mayExit(bound, vpnServiceActive, host.controller.currentState())) {
                NativeDebugLogBridge.i(TAG, "Idle and unbound; exiting :vpn")
                System.exit(0)
            } else if (!bound && !vpnServiceActive) {
                // Not idle yet; check again after another grace period.
                schedule()
            }
        }
        main.postDelayed(pending!!, GRACE_MS)
    }

    private fun cancel() {
        pending?.let(main::removeCallbacks)
        pending = null
    }

    private const val TAG = "VpnProcessIdleExit"
}
