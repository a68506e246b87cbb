/*
 * Keeps an in-memory, bounded log of formatted debug lines, captured only while capture is enabled
 * and optionally only for a limited time. Each logging call builds a timestamped line, truncates
 * it and appends it under lock, dropping the oldest lines past the cap; tail returns the newest
 * ones. Every public read and every append first checks for expiry, and both disabling and expiry
 * clear the buffer.
 */
package com.daltenor.app

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

object NativeDebugLogBridge {
    private const val MAX_ENTRIES = 800
    /**
     * Applies to the whole entry, header and stack trace included.
     */
    private const val MAX_MESSAGE_LENGTH = 4096
    private val lock = Any()
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Read and changed only while holding lock.
     */
    private val entries = ArrayDeque<String>()
    @Volatile
    private var enabled = false
    @Volatile
    private var expiresAtMs = 0L

    fun setEnabled(enabled: Boolean, durationMs: Long = 0L) {
        synchronized(lock) {
            this.enabled = enabled
            // e.g. enabling with 60000 ends capture one minute later; a zero or negative duration
            // leaves no time limit.
            this.expiresAtMs =
                if (enabled && durationMs > 0L) {
                    System.currentTimeMillis() + durationMs
                } else {
                    0L
                }
            if (!enabled) {
                entries.clear()
            }
        }
    }

    fun isCaptureEnabled(): Boolean {
        expireIfNeeded()
        return enabled
    }

    fun tail(maxEntries: Int = 200): List<String> {
        expireIfNeeded()
        synchronized(lock) {
            // A maxEntries of zero or less is raised to 1.
            if (!enabled || entries.isEmpty()) return emptyList()
            return takeLast(entries, maxEntries.coerceAtLeast(1))
        }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    fun i(tag: String, message: String) = append("I", tag, message, null)

    fun d(tag: String, message: String) = append("D", tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        append("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        append("E", tag, message, throwable)

    private fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        expireIfNeeded()
        // Checked before formatting so that disabled capture costs no string building.
        if (!enabled) return

        // SimpleDateFormat is not thread-safe; loggers on several threads take turns with it.
        val ts = synchronized(formatter) { formatter.format(Date()) }
        val bodyBuilder = StringBuilder()
            .append('[')
            .append(ts)
            .append("] [")
            .append(level)
            .append('/')
            .append(tag)
            .append("] ")
            .append(message)

        if (throwable != null) {
            bodyBuilder.append('\n').append(formatThrowable(throwable))
        }

        val body = bodyBuilder.toString()
        val entry =
            if (body.length > MAX_MESSAGE_LENGTH) {
                // A 5000-char body keeps 4096 chars plus "...".
                body.take(MAX_MESSAGE_LENGTH) + "..."
            } else {
                body
            }
        synchronized(lock) {
            // Checked again under lock so that a line built before a concurrent disable is not
            // stored after the buffer was cleared.
            if (!enabled) return
            entries.addLast(entry)
            while (entries.size > MAX_ENTRIES) {
                entries.removeFirst()
            }
        }
    }

    private fun expireIfNeeded() {
        val now = System.currentTimeMillis()
        // Fast path without the lock for the common case of no expiry due.
        if (!enabled || expiresAtMs <= 0L || now < expiresAtMs) {
            return
        }
        synchronized(lock) {
            val stillEnabled = enabled
            // Rechecked under lock because another thread may have disabled capture or set a new
            // expiry since the unlocked check.
            val stillExpired = expiresAtMs > 0L && System.currentTimeMillis() >= expiresAtMs
            if (stillEnabled && stillExpired) {
                enabled = false
                expiresAtMs = 0L
                entries.clear()
            }
        }
    }

    private fun formatThrowable(throwable: Throwable): String {
        return try {
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            sw.toString().trim()
        } catch (_: Exception) {
            "${throwable.javaClass.simpleName}: ${throwable.message ?: "unknown error"}"
        }
    }

    // Returns the last [count] items of the deque, oldest first.
    private fun <T> takeLast(deque: ArrayDeque<T>, count: Int): List<T> {
        val result = ArrayList<T>(minOf(count, deque.size))
        // e.g. 5 items with count 3 gives skip 2 and returns items 3 to 5; a count above the size
        // gives skip 0 and returns all of them.
        val skip = (deque.size - count).coerceAtLeast(0)
        var index = 0
        for (item in deque) {
            if (index >= skip) {
                result.add(item)
            }
            index++
        }
        return result
    }
}
