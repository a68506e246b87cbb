package com.daltenor.app.vpnproc

import org.json.JSONObject

/** Where the controller publishes its host events. */
interface HostEventSink {
    fun publish(event: JSONObject)
}
