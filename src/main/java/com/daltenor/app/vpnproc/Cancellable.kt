package com.daltenor.app.vpnproc

/** Handle to a scheduled action. */
fun interface Cancellable {
    fun cancel()
}
