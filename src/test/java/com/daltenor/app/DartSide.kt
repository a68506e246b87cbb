/*
 * Plays Flutter's Dart end for tests. It sets up a MainActivity and uses its engine's binary
 * messenger. Every call the host sends to Dart on the core host channel is recorded in events as a
 * method and arguments pair. call sends a MethodCall and pumps the main looper until a reply
 * arrives or waitMs runs out; core wraps call for the core host channel and returns the reply as a
 * map.
 */
package com.daltenor.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Plays the Dart side against a started [MainActivity]: sends calls and collects the answers. */
class DartSide {
    /**
     * setup takes the activity through creation to visible, so its Flutter engine exists before
     * init reads messenger.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = mutableListOf<Pair<String, Any?>>()

    data class Answer(val kind: String, val value: Any?, val code: String? = null)

    init {
        // Every host-to-Dart call is answered with success(null), so the host is never left
        // waiting on it.
        messenger.setDartHandler(CoreHostChannel.CHANNEL, object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                events += call.method to call.arguments
                result.success(null)
            }
        })
    }

    /** Sends [method] on [channel] and runs the main looper until an answer comes. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 5000): Answer {
        var answer: Answer? = null
        // Exactly one callback fills answer; an error keeps its code apart from its message.
        messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Answer("error", errorMessage, errorCode)
            }
            override fun notImplemented() { answer = Answer("notImplemented", null) }
        })
        val deadline = System.currentTimeMillis() + waitMs
        // The reply may need main-looper work before it arrives, so the looper is idled until
        // answer is set or the deadline passes.
        while (answer == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // On timeout, error throws IllegalStateException naming the method.
        return answer ?: error("no answer to $method")
    }

    /**
     * An error answer's value is its message, so the cast fails instead of returning a map.
     */
    @Suppress("UNCHECKED_CAST")
    fun core(method: String, args: Map<String, Any?> = emptyMap()): Map<String, Any?> =
        call(CoreHostChannel.CHANNEL, method, args).value as Map<String, Any?>
}
