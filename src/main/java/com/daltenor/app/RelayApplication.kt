package com.daltenor.app

import android.app.Application
import com.daltenor.app.corehost.CoreHostModeManager

/**
 * The application of both processes. The UI process installs the crash handler, checks the
 * previous run, picks the core-host mode and marks itself ready; the `:vpn` process runs
 * [VpnProcessStartup.startVpnApplication].
 */
class RelayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (ProcessRole.current(this) == ProcessRole.VPN) {
            VpnProcessStartup.startVpnApplication(this)
            return
        }
        NativeCrashHandler.install(this, ProcessRole.UI, CoreHostModeManager.buildDefault.wire)
        NativeSignalWatchdog.checkPreviousCrash(this, ProcessRole.UI)
        CoreHostModeManager.initialize(this)
        VpnProcessStartup.markUiApplicationReady()
    }
}
