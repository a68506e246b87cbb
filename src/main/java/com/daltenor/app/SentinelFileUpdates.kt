package com.daltenor.app

import org.json.JSONObject
import java.io.File

/** Synchronized, atomic read-modify-write updates of sentinel JSON files. */
object SentinelFileUpdates {
  private const val UPDATED_AT_KEY = "updated_at_ms"
  private const val DART_UPDATED_AT_KEY = "dart_updated_at_ms"

  fun read(file: File): JSONObject? =
    try {
      file.readText().trim().takeIf { it.startsWith("{") }?.let(::JSONObject)
    } catch (_: Exception) {
      null
    }

  /** Merges a Dart update into runtime_context, dropping it if the file is
   * absent or the sampling gate rejects it. */
  fun applyDart(
    file: File,
    lock: Any,
    gate: SentinelSamplingGate,
    token: Long,
    update: JSONObject,
    updatedAtMs: Long,
    rename: (File, File) -> Boolean = { temporary, destination -> temporary.renameTo(destination) },
  ): Boolean {
    synchronized(lock) {
      // Existence is checked under the lock so that publish never recreates a file deleted in
      // the meantime.
      if (!gate.accepts(token) || !file.isFile) return false
      // The file is read under the lock too, so a concurrent update's commit is never overwritten
      // by a stale copy. If it is unparseable, nothing is written and false is returned.
      val json = read(file) ?: return false
      val runtimeContext = json.optJSONObject("runtime_context") ?: JSONObject()
      for (key in update.keys()) {
        // Timestamp keys supplied in the update are ignored. Both are set to updatedAtMs below.
        if (key == UPDATED_AT_KEY || key == DART_UPDATED_AT_KEY) continue
        runtimeContext.put(key, update.opt(key))
      }
      runtimeContext.put(UPDATED_AT_KEY, updatedAtMs)
      runtimeContext.put(DART_UPDATED_AT_KEY, updatedAtMs)
      json.put("runtime_context", runtimeContext)
      publish(file, json, rename)
    }
    return true
  }

  /** Applies a native update, optionally replacing memory_distribution,
   * dropping it if the file is absent or the sampling gate rejects it. */
  fun applyNative(
    file: File,
    lock: Any,
    gate: SentinelSamplingGate,
    token: Long,
    memoryDistribution: JSONObject?,
    updatedAtMs: Long,
    rename: (File, File) -> Boolean = { temporary, destination -> temporary.renameTo(destination) },
  ): Boolean {
    synchronized(lock) {
      if (!gate.accepts(token) || !file.isFile) return false
      val json = read(file) ?: return false
      if (memoryDistribution != null) json.put("memory_distribution", memoryDistribution)
      val runtimeContext = json.optJSONObject("runtime_context") ?: JSONObject()
      // Only updated_at_ms is bumped here; dart_updated_at_ms keeps its last value.
      runtimeContext.put(UPDATED_AT_KEY, updatedAtMs)
      json.put("runtime_context", runtimeContext)
      publish(file, json, rename)
    }
    return true
  }

  private fun publish(
    target: File,
    json: JSONObject,
    rename: (File, File) -> Boolean,
  ) {
    // The temp file sits in the same directory, so the rename replaces the target whole. If the
    // rename fails, the temp file is removed and the exception escapes applyDart or applyNative.
    val temporary = File(target.parentFile, "${target.name}.tmp")
    temporary.writeText(json.toString())
    if (!rename(temporary, target)) {
      temporary.delete()
      throw IllegalStateException("Unable to publish sentinel atomically")
    }
  }
}
