/*
 * Converts between org.json trees and plain Kotlin maps and lists, walking each level recursively.
 * fromMap and fromValue build JSON from maps, while toMap, toList and toValue turn JSON back into
 * plain values.
 */
package com.daltenor.app.corehost

import org.json.JSONArray
import org.json.JSONObject

// Converts between JSONObject/JSONArray and plain maps and lists.
// JSONObject.NULL reads as null; a null value is written as JSONObject.NULL.
object JsonMaps {

    fun fromMap(map: Map<*, *>?): JSONObject {
        val out = JSONObject()
        if (map != null) {
            for ((key, value) in map) {
                // Entries whose key is not a String are dropped without error.
                if (key is String) out.put(key, fromValue(value))
            }
        }
        return out
    }

    fun toMap(obj: JSONObject): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // LinkedHashMap keeps the order in which keys() returned the keys.
            out[key] = toValue(obj.opt(key))
        }
        return out
    }

    /**
     * Anything that is not null, a Map or a List is handed to JSON unchanged.
     */
    private fun fromValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> fromMap(value)
        is List<*> -> JSONArray().also { arr -> value.forEach { arr.put(fromValue(it)) } }
        else -> value
    }

    private fun toValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value
    }

    fun toList(array: JSONArray): List<Any?> {
        val out = ArrayList<Any?>(array.length())
        for (i in 0 until array.length()) out.add(toValue(array.opt(i)))
        return out
    }
}
