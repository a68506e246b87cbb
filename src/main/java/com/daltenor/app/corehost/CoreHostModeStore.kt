package com.daltenor.app.corehost

import java.io.File

import org.json.JSONObject

// Persists the UI-yield switch used by the core-host mode manager.
class CoreHostModeStore(private val file: File) {

    // Whether the UI may yield to the split core host; defaults to true.
    var uiYieldEnabled: Boolean = true

    @Synchronized
    fun load(): CoreHostModeStore {
        uiYieldEnabled = try {
            // A missing, unreadable or malformed file, or a missing key, all yield true.
            if (file.isFile) JSONObject(file.readText()).optBoolean("ui_yield_enabled", true) else true
        } catch (_: Exception) {
            true
        }
        return this
    }

    @Synchronized
    fun save() {
        // Failures are swallowed, and the in-memory value stays as set.
        try {
            file.parentFile?.mkdirs()
            // The value is written to a sibling temp file and then renamed over the target. If the
            // rename fails, the file is written directly instead.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(JSONObject().put("v", 2).put("ui_yield_enabled", uiYieldEnabled).toString())
            if (!tmp.renameTo(file)) {
                tmp.delete()
                file.writeText(JSONObject().put("v", 2).put("ui_yield_enabled", uiYieldEnabled).toString())
            }
        } catch (_: Exception) {
        }
    }
}
