package com.daltenor.app.vpnproc

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The bound service of the `:vpn` process that serves [CoreHostBinder]. */
class CoreHostControlService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        VpnProcessIdleExit.onBound(this)
        return CoreHostBinder.obtain(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        VpnProcessIdleExit.onUnbound(this)
        return false
    }
}
