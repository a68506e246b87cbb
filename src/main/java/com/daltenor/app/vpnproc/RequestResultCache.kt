package com.daltenor.app.vpnproc

import org.json.JSONObject

/**
 * Per-`cli_request_id` result cache: an insertion-ordered map keyed by
 * `cli_request_id` that evicts the oldest entry once over capacity, holding
 * the last result per request id. Pure data, no Android deps.
 */
class RequestResultCache(private val capacity: Int = DEFAULT_CAPACITY) {
    /**
     * accessOrder false: reads don't move entries. Re-putting an existing id keeps its original
     * slot, so eviction follows first insertion.
     */
    private val entries = object : LinkedHashMap<String, JSONObject>(capacity, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?): Boolean {
            return size > capacity
        }
    }

    @Synchronized
    fun get(cliRequestId: String?): JSONObject? {
        val id = cliRequestId ?: return null
        return entries[id]?.let { JSONObject(it.toString()) } // defensive copy
    }

    @Synchronized
    fun put(cliRequestId: String?, result: JSONObject) {
        // Null or empty ids are never stored, so get of "" always returns null.
        if (cliRequestId.isNullOrEmpty()) return
        entries[cliRequestId] = JSONObject(result.toString()) // defensive copy of the caller's object
    }

    @Synchronized
    fun size(): Int = entries.size

    private companion object {
        const val DEFAULT_CAPACITY = 16
    }
}
