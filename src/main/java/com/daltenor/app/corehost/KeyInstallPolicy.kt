package com.daltenor.app.corehost

import org.json.JSONObject

/** Whether a session key may be installed, judged from the host's security posture. */
object KeyInstallPolicy {
    /** False while a debugger is connected or a tracer is attached. */
    fun allowed(posture: JSONObject): Boolean =
        !posture.optBoolean("debugger_connected", false) && posture.optInt("tracer_pid", 0) == 0
}
