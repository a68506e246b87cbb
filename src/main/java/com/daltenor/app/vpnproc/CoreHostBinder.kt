package com.daltenor.app.vpnproc

import android.content.Context
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.ProcessRole
import com.daltenor.app.VpnProcessStartup
import com.daltenor.app.corehost.CoreHostProtocol
import com.daltenor.app.corehost.ICoreHost
import com.daltenor.app.corehost.IReply
import com.daltenor.app.corehost.IStatusListener
import com.daltenor.app.corehost.PayloadPipe
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The `ICoreHost` Binder stub of the core host.
 *
 * Only callers running under this process's uid are served. Construction is
 * cheap and non-blocking: the runtime graph is assembled once on a dedicated
 * worker after the application is ready (see [VpnProcessStartup]), and every
 * Binder method waits for that assembly before touching the runtime.
 */
class CoreHostBinder private constructor(
    private val context: Context,
) : ICoreHost.Stub() {

    /** Null until [initialize] completes (or fails). */
    @Volatile private var runtime: CoreHostRuntime.Instance? = null

    /** Set when [initialize] fails; surfaced instead of hanging the Binder thread. */
    @Volatile private var startupError: Throwable? = null
    /**
     * Counted down exactly once, in initialize's finally block, whether assembly succeeded or
     * failed. Binder threads block on it in runtime().
     */
    private val ready = CountDownLatch(1)

    private val listeners = object : RemoteCallbackList<IStatusListener>() {
        override fun onCallbackDied(callback: IStatusListener) {
            // The listener's process died: report an abnormal UI detach.
            runtimeOrNull()?.controller?.onUiDetached(foregroundLost = true)
        }
    }

    /**
     * runtimeOrNull waits on the latch, so an event raised before initialize has finished blocks
     * here until it does.
     */
    private fun broadcast(event: JSONObject) {
        // Events are only forwarded while the UI is in the foreground.
        if (runtimeOrNull()?.controller?.isUiForeground != true) return
        val wire = event.toString()
        // beginBroadcast and finishBroadcast must always pair, hence the finally block. The count
        // is a snapshot taken at begin.
        val count = listeners.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    // Every listener gets the same serialized string. A failing listener does not
                    // stop delivery to the others.
                    listeners.getBroadcastItem(i).onEvent(wire)
                } catch (_: RemoteException) {
                    // A dead listener is pruned by onCallbackDied.
                }
            }
        } finally {
            listeners.finishBroadcast()
        }
    }

    /** Answers the caller; tolerates a reply pipe that is already dead. */
    private fun answer(reply: IReply?, result: JSONObject) {
        try {
            reply?.onReply(result.toString())
        } catch (_: RemoteException) {
            // Caller died before the reply could be delivered.
        }
    }

    /** Only callers running under this process's uid are served. */
    private fun callerAllowed(): Boolean = Binder.getCallingUid() == Process.myUid()

    private fun denied(): JSONObject = CoreHostProtocol.reply(
        CoreHostProtocol.Code.INVALID_ARGUMENT, "caller uid not allowed")

    /**
     * Runs on the INITIALIZER worker. A failure is stored and the latch is still released, so
     * waiting Binder calls fail with IllegalStateException instead of hanging.
     */
    private fun initialize() {
        try {
            val instance = CoreHostRuntime.obtain(context)
            instance.notifier.addListener { event -> broadcast(event) }
            // Published only after the notifier listener is attached, and before the latch is
            // released.
            runtime = instance
        } catch (t: Throwable) {
            startupError = t
            NativeDebugLogBridge.e(TAG, "Core-host runtime initialization failed", t)
        } finally {
            ready.countDown()
        }
    }

    /**
     * Blocks until initialize has run. When assembly failed, it throws IllegalStateException with
     * startupError as the cause.
     */
    private fun runtime(): CoreHostRuntime.Instance {
        try {
            ready.await()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt()
            throw IllegalStateException("core-host initialization interrupted", e)
        }
        return runtime
            ?: throw IllegalStateException("core-host initialization failed", startupError)
    }

    /**
     * Still blocks until the latch is released. It returns null instead of throwing when assembly
     * failed or the wait was interrupted.
     */
    private fun runtimeOrNull(): CoreHostRuntime.Instance? = try {
        runtime()
    } catch (_: RuntimeException) {
        null
    }

    override fun call(method: String, argsJson: String, payload: ParcelFileDescriptor?, reply: IReply?) {
        if (!callerAllowed()) {
            // The payload descriptor is closed even on denial, so it is not left open in this
            // process.
            payload?.close()
            answer(reply, denied())
            return
        }
        val args = CoreHostProtocol.decode(argsJson)

        // Read the payload synchronously; its declared length and digest are
        // checked before anything reaches the dispatcher.
        val readResult = payload?.let { pfd ->
            try {
                // The stream closes the descriptor when it is closed. A missing payload_len is
                // passed as -1.
                PayloadPipe.read(
                    ParcelFileDescriptor.AutoCloseInputStream(pfd),
                    length = args.optInt(CoreHostProtocol.KEY_PAYLOAD_LEN, -1),
                    checksumHex = CoreHostProtocol.optStringOrNull(
                        args, CoreHostProtocol.KEY_PAYLOAD_SHA256),
                )
            } catch (e: Exception) {
                // Any read exception becomes an INVALID_ARGUMENT reply, and dispatch is never
                // reached.
                PayloadPipe.ReadResult.Failed(
                    CoreHostProtocol.Code.INVALID_ARGUMENT, "payload pipe failed: ${e.message}")
            }
        }
        val payloadBytes = when (readResult) {
            // No pipe was sent, so dispatch receives a null payload.
            null -> null
            is PayloadPipe.ReadResult.Ok -> readResult.bytes
            is PayloadPipe.ReadResult.Failed -> {
                NativeDebugLogBridge.w(TAG, "Payload for $method rejected: ${readResult.reason}")
                answer(reply, CoreHostProtocol.reply(readResult.code, readResult.reason))
                return
            }
        }

        // Waits for runtime assembly. The reply is delivered through the callback, which may run
        // after this method returns.
        runtime().dispatcher.dispatch(method, args, payloadBytes) { answer(reply, it) }
    }

    override fun hello(clientHello: String): String {
        if (!callerAllowed()) return denied().toString()
        return runtime().dispatcher.hello(CoreHostProtocol.decode(clientHello)).toString()
    }

    override fun getStatus(): String {
        if (!callerAllowed()) return denied().toString()
        return runtime().dispatcher.status().toString()
    }

    override fun setListener(listener: IStatusListener?, foreground: Boolean) {
        // A foreign uid or a null listener is ignored silently; this method has no reply channel.
        if (!callerAllowed() || listener == null) return
        listeners.register(listener)
        runtime().controller.onUiAttached(foreground)
    }

    override fun clearListener(listener: IStatusListener?) {
        if (!callerAllowed() || listener == null) return
        listeners.unregister(listener)
        // Last listener gone: normal UI detach.
        if (listeners.registeredCallbackCount == 0) {
            runtime().controller.onUiDetached(foregroundLost = false)
        }
    }

    companion object {
        private const val TAG = "CoreHostBinder"

        @Volatile private var instance: CoreHostBinder? = null

        /** Single daemon worker that runs the deferred runtime assembly. */
        private val INITIALIZER: ExecutorService =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "corehost-binder-init").apply { isDaemon = true }
            }

        /** Returns the process-wide Binder stub, or null outside the `:vpn` process. */
        @Synchronized
        fun obtain(context: Context): CoreHostBinder? {
            if (ProcessRole.current(context) != ProcessRole.VPN) {
                NativeDebugLogBridge.w(TAG, "Core-host binder requested outside :vpn; refusing")
                return null
            }
            // Under @Synchronized, so each process gets one stub and schedules initialize only
            // once.
            instance?.let { return it }
            val created = CoreHostBinder(context.applicationContext)
            instance = created
            // The bind is answered right away; the runtime is assembled on the
            // initializer worker once the application is ready.
            VpnProcessStartup.whenApplicationReady(context) {
                // Assembly runs on the daemon worker, never on the thread that delivers the ready
                // callback.
                INITIALIZER.execute { created.initialize() }
            }
            return created
        }
    }
}
