package com.daltenor.app.corehost

import android.app.Service
import android.content.Context
import com.daltenor.app.RelayVpnService
import com.daltenor.app.vpnproc.CoreHostRuntime
import org.json.JSONObject

/**
 * The single-process host: the engine and the VPN live in this process.
 *
 * It owns a [CoreHostRuntime] instance and forwards every known method to its dispatcher.
 */
internal class LocalCoreHost(context: Context) : CoreHost {

    /**
     * Volatile because setEventListener and the notifier's callback may run on different threads;
     * each event goes to whichever listener is current when it fires.
     */
    @Volatile
    private var listener: ((JSONObject) -> Unit)? = null

    private val runtime: CoreHostRuntime.Instance = CoreHostRuntime.obtain(context)

    init {
        // Push controller events to whoever is listening. Registered once here.
        runtime.notifier.addListener { event -> listener?.invoke(event) }
        runtime.controller.onUiAttached(true)
    }

    override val mode: String = CoreHostMode.SINGLE.wire

    override val vpnServiceClass: Class<out Service> = RelayVpnService::class.java

    // One process: cached state is always fresh and the host is always present.
    override fun cachedStatusAgeMs(): Long = 0L

    override fun hostPresent(): Boolean = true

    override fun setEventListener(listener: ((JSONObject) -> Unit)?) {
        this.listener = listener
    }

    override fun cachedStatus(): JSONObject = runtime.controller.statusSnapshot()

    /**
     * The force flag has no effect here: the snapshot is read straight from the in-process
     * controller, so there is no stale copy to refresh.
     */
    override fun fetchStatus(forceBind: Boolean): JSONObject = runtime.controller.statusSnapshot()

    override fun setUiForeground(foreground: Boolean) {
        runtime.controller.setUiForeground(foreground)
    }

    override fun call(
        method: String,
        args: JSONObject,
        payload: ByteArray?,
        forceBind: Boolean,
        callback: (JSONObject) -> Unit,
    ) {
        // Unknown methods get an unsupported reply and never reach the dispatcher; the payload is
        // not consumed for them.
        if (!CoreHostProtocol.isKnownMethod(method)) {
            callback(CoreHostProtocol.unsupported(method))
            return
        }
        runtime.dispatcher.dispatch(method, args, payload, callback)
    }
}
