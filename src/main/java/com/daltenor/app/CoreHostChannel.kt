/*
 * Connects one Flutter method channel to the process's core host. Registration routes Dart calls
 * in and host events out. Four methods are answered here, and every other method is forwarded to
 * the host with its arguments converted to JSON. After a successful connect reply, the consent
 * flow runs: when the system still needs the user's consent, the epoch and generation wait in
 * consentFor until the activity calls onConsentResult. The VPN service starts with them only after
 * consent is granted or when no consent was needed. Every reply and event is posted to the main
 * looper before it touches the channel or the pending result.
 */
package com.daltenor.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.daltenor.app.corehost.CoreHost
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.corehost.CoreHostPassthrough
import com.daltenor.app.corehost.CoreHostProtocol
import com.daltenor.app.corehost.JsonMaps
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The Dart side's bridge to [CoreHostHub]'s host: protocol methods pass straight through to
 * [CoreHost.call], the host's events go back with invokeMethod, and an OK connect is followed by
 * VPN consent and the start of the host's VPN service.
 */
class CoreHostChannel private constructor(
    private val activity: Activity,
    private val host: CoreHost,
    private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or no call reaches
         * onMethodCall.
         */
        const val CHANNEL = "com.daltenor.app/core_host"
        const val EVENT_METHOD = "onCoreHostEvent"
        /**
         * MainActivity.onActivityResult compares the request code with this value to route the
         * consent answer back to onConsentResult.
         */
        const val REQUEST_VPN_CONSENT = 0x5650

        fun register(flutterEngine: FlutterEngine, activity: Activity): CoreHostChannel {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            val handler = CoreHostChannel(activity, CoreHostHub.get(activity), channel)
            channel.setMethodCallHandler(handler)
            // The listener may be called off the main thread, so each event is posted to the main
            // looper before invokeMethod sends it to Dart under EVENT_METHOD.
            handler.host.setEventListener { event ->
                handler.main.post { channel.invokeMethod(EVENT_METHOD, JsonMaps.toMap(event)) }
            }
            return handler
        }
    }

    /**
     * The one main-looper handler shared by the event listener, the passthrough replies, the
     * status results and the consent notices.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The epoch and generation waiting for the system consent screen's answer. */
    private var consentFor: Pair<Long, Long>? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "fetchStatus" -> {
                // A missing or non-boolean "force" reads as null, and the == true comparison turns
                // that into false.
                val force = call.argument<Boolean>("force") == true
                // fetchStatus may bind and wait on the host, so it never runs on the main thread.
                thread(name = "corehost-fetch-status") {
                    val status = host.fetchStatus(force)
                    // A null status reaches Dart as null; result.success is posted back to the
                    // main thread because it runs after the worker thread's wait.
                    main.post { result.success(status?.let(JsonMaps::toMap)) }
                }
            }
            "cachedStatus" -> result.success(host.cachedStatus()?.let(JsonMaps::toMap))
            "describe" -> result.success(CoreHostModeManager.describe()?.let(JsonMaps::toMap))
            "setUiYieldEnabled" -> {
                // A missing "enabled" argument disables the yield instead of failing the call.
                CoreHostModeManager.setUiYieldEnabled(call.argument<Boolean>("enabled") == true)
                result.success(null)
            }
            else -> passThrough(call, result)
        }
    }

    private fun passThrough(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        val arguments = call.arguments as? Map<*, *>
        // "payload" and "force" are taken out because they go to host.call as separate parameters;
        // if the arguments are not a map, null is passed to fromMap.
        val args = JsonMaps.fromMap(arguments?.filterKeys { it != "payload" && it != "force" })
        // Only methods in PAYLOAD_METHODS carry bytes; any payload sent with another method is
        // dropped.
        val payload = if (method in CoreHostProtocol.PAYLOAD_METHODS) call.argument<ByteArray>("payload") else null
        // The force flag from Dart is passed through CoreHostPassthrough.maySpawn for this method
        // before host.call receives it.
        val force = CoreHostPassthrough.maySpawn(method, call.argument<Boolean>("force") == true)
        host.call(method, args, payload, force) { reply ->
            main.post {
                // The connect reply goes to Dart before consent is requested, so Dart sees the OK
                // reply before any consent notice.
                result.success(JsonMaps.toMap(reply))
                if (method == CoreHostProtocol.M_CONNECT && CoreHostProtocol.isOk(reply)) {
                    // optLong yields 0 for a missing key, so a reply without an epoch or
                    // generation passes 0 along.
                    requestConsent(reply.optLong(CoreHostProtocol.KEY_EPOCH), reply.optLong(CoreHostProtocol.KEY_GENERATION))
                }
            }
        }
    }

    private fun requestConsent(epoch: Long, generation: Long) {
        // VpnService.prepare returns null when the app may already run a VPN, and in that case the
        // service starts at once.
        val consent = VpnService.prepare(activity)
        if (consent == null) {
            startVpnService(epoch, generation)
            return
        }
        // A second connect before the answer replaces this pair, so only the latest epoch and
        // generation are reported.
        consentFor = epoch to generation
        sendConsent(CoreHostProtocol.M_CONSENT_PENDING, epoch, generation, "pending", true)
        activity.startActivityForResult(consent, REQUEST_VPN_CONSENT)
    }

    /** The system consent screen's answer, from the activity's onActivityResult. */
    fun onConsentResult(granted: Boolean) {
        // An answer with no pending request is ignored; clearing consentFor first makes a repeated
        // answer a no-op.
        val (epoch, generation) = consentFor ?: return
        consentFor = null
        sendConsent(CoreHostProtocol.M_CONSENT_RESULT, epoch, generation, "granted", granted)
        if (granted) startVpnService(epoch, generation)
    }

    private fun sendConsent(method: String, epoch: Long, generation: Long, key: String, value: Boolean) {
        val args = JSONObject()
            .put(CoreHostProtocol.KEY_EPOCH, epoch)
            .put(CoreHostProtocol.KEY_GENERATION, generation)
            .put(key, value)
        // The host's reply goes to Dart under the consent method's own name, not as an
        // onCoreHostEvent event.
        host.call(method, args, null, false) { reply ->
            main.post { channel.invokeMethod(method, JsonMaps.toMap(reply)) }
        }
    }

    private fun startVpnService(epoch: Long, generation: Long) {
        val intent = Intent(activity, host.vpnServiceClass)
            .setAction(RelayVpnService.ACTION_START)
            .putExtra(RelayVpnService.EXTRA_CORE_EPOCH, epoch)
            .putExtra(RelayVpnService.EXTRA_CORE_GENERATION, generation)
        // On Android 8 and later, a service started this way must promptly call startForeground.
        ContextCompat.startForegroundService(activity, intent)
    }
}
