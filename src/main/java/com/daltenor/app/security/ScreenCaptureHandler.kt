/*
 * Bridges Android 14 activity screen-capture callbacks to Dart over a method channel and keeps
 * pushing each recorded event until Dart acknowledges it. Activity start and stop register and
 * unregister the callback. The callback records an event in the companion store and passes it to
 * deliverEvent, which only sends once Dart has called startScreenshotEventDelivery.
 * completeDelivery acknowledges a success or schedules a bounded backoff retry through
 * ScreenCaptureRetryPolicy, and a success flushes the store's snapshot. A generation counter,
 * bumped by every attach and dispose, makes results and retries from an old channel be ignored;
 * all delivery state is guarded by deliveryLock.
 */
package com.daltenor.app.security

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Coordinates Android capture signals with a durable, acknowledged event channel.
 */
class ScreenCaptureHandler private constructor(
    private val context: Context
) : MethodChannel.MethodCallHandler {

    /**
     * Null after dispose; deliverEvent then drops the send and releases its in-flight mark.
     */
    private var channel: MethodChannel? = null
    /**
     * Each delivery captures this value, and completeDelivery and the retry runnable discard work
     * whose captured value no longer matches.
     */
    private var channelGeneration = 0L
    /**
     * Set to true only by startScreenshotEventDelivery; while false, nothing is sent and pending
     * events wait for the next start's flush.
     */
    private var dartListenerReady = false
    private val deliveryLock = Any()
    /**
     * Sequences whose invokeMethod awaits a result; a failed add blocks a second concurrent send
     * of the same sequence, such as a flush overlapping a retry.
     */
    private val deliveryInFlight = mutableSetOf<Long>()
    /**
     * Holds an Api34Registration while a callback is registered; non-null blocks any further
     * registration.
     */
    private var api34Registration: Any? = null
    /**
     * Retries run on the main looper; dispose and stop remove every posted callback at once.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private val retryPolicy = ScreenCaptureRetryPolicy()

    companion object {
        private const val TAG = "ScreenCapture"
        private const val CHANNEL = "com.daltenor.app/screen_capture"
        private const val SCREEN_CAPTURED_METHOD = "onScreenCaptured"
        @Volatile var instance: ScreenCaptureHandler? = null
            private set
        // Held in the companion, so every instance created by register works on the same store.
        private val eventStore = ScreenCaptureEventStore()

        // Disposes the previous instance first so its callback, channel handler and posted retries
        // are released before the replacement attaches.
        fun register(flutterEngine: FlutterEngine, context: Context) {
            instance?.dispose()
            instance = ScreenCaptureHandler(context.applicationContext).also {
                it.attach(flutterEngine)
            }
        }

    }

    /**
     * Bind a new method channel and reset delivery state for the new channel generation.
     */
    private fun attach(engine: FlutterEngine) {
        val attachedChannel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        synchronized(deliveryLock) {
            channelGeneration += 1
            channel = attachedChannel
            dartListenerReady = false
            deliveryInFlight.clear()
            retryPolicy.reset()
        }
        // The handler is installed only after the reset, so an incoming start call already sees
        // the new generation.
        attachedChannel.setMethodCallHandler(this)
    }

    private fun registerApi34Callback(activity: Activity) {
        // Only one activity is registered at a time; a second activity started meanwhile is not
        // registered.
        if (api34Registration != null) return
        val callback = Activity.ScreenCaptureCallback {
            val event = eventStore.record(System.currentTimeMillis())
            deliverEvent(event)
        }
        // A RuntimeException leaves the field null, so the next onActivityStarted tries again.
        try {
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            api34Registration = Api34Registration(activity, callback)
        } catch (e: RuntimeException) {
        }
    }

    private fun unregisterApi34Callback(activity: Activity? = null) {
        val registration = api34Registration as? Api34Registration ?: return
        // Ignores stops of other activities: A starts and registers, B starts and is skipped, A
        // stops and unregisters, and B stays unregistered until it starts again.
        if (activity != null && registration.activity !== activity) return
        // Cleared before unregistering, so a throwing unregister still allows a later
        // registration.
        api34Registration = null
        try {
            registration.activity.unregisterScreenCaptureCallback(registration.callback)
        } catch (e: RuntimeException) {
        }
    }

    fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            unregisterApi34Callback()
        }
        // Bumping the generation orphans pending results and retries from this channel; the old
        // channel is swapped out under the lock and detached afterwards.
        val oldChannel = synchronized(deliveryLock) {
            channelGeneration += 1
            dartListenerReady = false
            deliveryInFlight.clear()
            retryPolicy.reset()
            channel.also { channel = null }
        }
        retryHandler.removeCallbacksAndMessages(null)
        oldChannel?.setMethodCallHandler(null)
    }

    private fun deliverEvent(event: ScreenCaptureEvent) {
        val deliveryChannel: MethodChannel
        val generation: Long
        synchronized(deliveryLock) {
            // The add runs before the send, so the same sequence cannot be in flight twice.
            if (!dartListenerReady || !deliveryInFlight.add(event.sequence)) return
            val currentChannel = channel
            if (currentChannel == null) {
                // Undo the mark so a later attempt for this sequence is not blocked.
                deliveryInFlight.remove(event.sequence)
                return
            }
            deliveryChannel = currentChannel
            generation = channelGeneration
        }
        val payload = mapOf<String, Any>(
            "sequence" to event.sequence,
            "capturedAtEpochMs" to event.capturedAtEpochMs,
            "source" to "android14_activity_callback"
        )

        try {
            deliveryChannel.invokeMethod(
                SCREEN_CAPTURED_METHOD,
                payload,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a Boolean true counts as an acknowledgement; null or any other
                        // value takes the failure path.
                        completeDelivery(event, generation, result == true)
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?
                    ) {
                        completeDelivery(event, generation, false)
                    }

                    override fun notImplemented() {
                        completeDelivery(event, generation, false)
                    }
                }
            )
        } catch (e: RuntimeException) {
            // A synchronous throw takes the same path as an error result.
            completeDelivery(event, generation, false)
        }
    }

    private fun completeDelivery(
        event: ScreenCaptureEvent,
        generation: Long,
        success: Boolean
    ) {
        val retryDelay: Long?
        val shouldDeliverQueuedEvents: Boolean
        synchronized(deliveryLock) {
            // Stale results are dropped without touching the in-flight set, which attach or
            // dispose already cleared.
            if (generation != channelGeneration) return
            deliveryInFlight.remove(event.sequence)
            if (success) {
                eventStore.acknowledge(event.sequence)
                retryPolicy.forget(event.sequence)
                retryDelay = null
                shouldDeliverQueuedEvents = dartListenerReady
            } else {
                // With the defaults of three retries and 250 ms, successive failures give delays
                // of 250, 500 and 1000 ms; the fourth returns null and removes the count, so the
                // event waits for a success flush or the next start.
                retryDelay = if (dartListenerReady && eventStore.contains(event.sequence)) {
                    retryPolicy.nextDelayAfterFailure(event.sequence)
                } else {
                    null
                }
                shouldDeliverQueuedEvents = false
            }
        }
        if (retryDelay != null) {
            retryHandler.postDelayed({
                // Rechecked under the lock because stop, dispose or an acknowledgement may have
                // happened during the delay.
                val shouldRetry = synchronized(deliveryLock) {
                    generation == channelGeneration && dartListenerReady &&
                        eventStore.contains(event.sequence)
                }
                if (shouldRetry) deliverEvent(event)
            }, retryDelay)
        }
        // After a success, the whole snapshot is resent; sequences still in flight are skipped by
        // deliverEvent.
        if (shouldDeliverQueuedEvents) deliverPendingEvents()
    }

    private fun deliverPendingEvents() {
        eventStore.snapshot().forEach(::deliverEvent)
    }

    fun onActivityStarted(activity: Activity) {
        // Screen capture callbacks are only available from API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        registerApi34Callback(activity)
    }

    fun onActivityStopped(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        unregisterApi34Callback(activity)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "startScreenshotEventDelivery" -> {
                    synchronized(deliveryLock) {
                        dartListenerReady = true
                    }
                    // Replies whether the platform supports the callback (API 34 and later), then
                    // flushes the events already stored.
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    deliverPendingEvents()
                }
                "stopScreenshotEventDelivery" -> {
                    synchronized(deliveryLock) {
                        dartListenerReady = false
                        // A new session starts each sequence with a fresh retry count.
                        retryPolicy.reset()
                    }
                    // Retries already posted are dropped; their events stay in the store for the
                    // next start. Deliveries still awaiting a result stay in flight, so a start
                    // does not send them a second time.
                    retryHandler.removeCallbacksAndMessages(null)
                    result.success(true)
                }
                "isMediaProjectionActive" -> {
                    result.success(isMediaProjectionActive())
                }
                "hasRecentScreenshot" -> {
                    // Query is unsupported; events are delivered through the push queue.
                    result.notImplemented()
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Any exception is reported to Dart as a SCREEN_CAPTURE_ERROR error.
            result.error("SCREEN_CAPTURE_ERROR", e.message, null)
        }
    }

    private fun isMediaProjectionActive(): Boolean {
        return try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                ?: return false

            // Name heuristic: a private display named with "virtual", "screen", "record", "cast"
            // or "mirror" counts as active, and so does a presentation display whose name lacks
            // both "hdmi" and "external".
            for (display in displayManager.displays) {
                val flags = display.flags
                if ((flags and Display.FLAG_PRIVATE) != 0) {
                    val name = display.name?.lowercase() ?: ""
                    if (name.contains("virtual") || name.contains("screen") ||
                        name.contains("record") || name.contains("cast") ||
                        name.contains("mirror")
                    ) {
                        return true
                    }
                }
                if ((flags and Display.FLAG_PRESENTATION) != 0) {
                    val name = display.name?.lowercase() ?: ""
                    if (!name.contains("hdmi") && !name.contains("external")) {
                        return true
                    }
                }
            }
            // No display matched; a missing display service or any exception also yields false.
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Keeps the activity and callback together so unregistering uses the same callback instance on
     * the same activity.
     */
    data class Api34Registration(
        val activity: Activity,
        val callback: Activity.ScreenCaptureCallback
    )
}
