package com.daltenor.app.corehost

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A bounded executor for one-shot calls, running each on a daemon thread.
 *
 * With `corePoolSize=0, maximumPoolSize=N` and a [SynchronousQueue], submissions never backlog:
 * a task is either handed to an idle thread, spawns a new one (up to N), or is rejected by
 * [ThreadPoolExecutor.AbortPolicy], which [trySubmit] reports as `null`. Idle threads exit after
 * 30 seconds.
 */
class BoundedCallPool(
    name: String,
    maxSize: Int,
) {
    private val counter = AtomicInteger(0)
    /**
     * With no core threads and a direct-handoff queue, a submission never waits. It runs on an
     * idle thread or a new one up to maxSize, or it is rejected.
     */
    private val executor = ThreadPoolExecutor(
        0,
        maxSize,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { r ->
            Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    /** Submits [task] if a worker is available; returns `null` when the pool is saturated or shut down. */
    fun <T> trySubmit(task: Callable<T>): Future<T>? {
        // Rejection covers both a saturated pool and one already shut down.
        return try {
            executor.submit(task)
        } catch (_: RejectedExecutionException) {
            null
        }
    }

    /**
     * Current number of worker threads, busy or idle (idle ones exit after 30 s).
     */
    fun poolSize(): Int = executor.poolSize

    fun shutdownNow() {
        // Interrupts running workers; later trySubmit calls return null.
        executor.shutdownNow()
    }
}
