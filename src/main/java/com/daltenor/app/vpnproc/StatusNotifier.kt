/*
 * Delivers host events to registered listeners on the given executor, with at most one drain
 * scheduled at a time. Status events are coalesced: only the newest is kept, and it is delivered
 * after the queued events. Other events go into a bounded queue that drops its oldest entry once
 * the count passes the limit.
 */
package com.daltenor.app.vpnproc

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class StatusNotifier(
    private val executor: Executor,
    private val maxQueuedEvents: Int = DEFAULT_MAX_QUEUED_EVENTS,
) : HostEventSink {
    fun interface Listener {
        fun onEvent(event: JSONObject)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val latestStatus = AtomicReference<JSONObject?>(null)
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val queued = AtomicInteger(0)
    private val scheduled = AtomicBoolean(false)

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun listenerCount(): Int {
        return listeners.size
    }

    override fun publish(event: JSONObject) {
        if (event.optString("type") == "status") {
            latestStatus.set(event)
        } else {
            queue.add(event)
            val count = queued.incrementAndGet()
            // With the default limit of 64, adding a 65th event evicts the oldest one, which
            // brings the count back to 64.
            if (count > maxQueuedEvents) {
                val evicted = queue.poll()
                if (evicted != null) {
                    queued.decrementAndGet()
                }
            }
        }
        if (scheduled.compareAndSet(false, true)) {
            executor.execute(::drain)
        }
    }

    private fun drain() {
        // This flag is cleared before the loop, so an event published while draining schedules a
        // new drain instead of waiting unseen.
        scheduled.set(false)
        while (true) {
            val event = queue.poll() ?: break
            queued.decrementAndGet()
            deliver(event)
        }
        // Only the newest status since the last drain is delivered, and it is cleared as it is
        // taken.
        latestStatus.getAndSet(null)?.let(::deliver)
    }

    private fun deliver(event: JSONObject) {
        // A listener that throws is skipped, so the remaining listeners still get the event.
        listeners.forEach { listener ->
            runCatching { listener.onEvent(event) }
        }
    }

    private companion object {
        const val DEFAULT_MAX_QUEUED_EVENTS = 64
    }
}
