/*
 * Answers a Flutter method channel with device-integrity checks: whether a debugger is attached or
 * awaited, whether Xposed-style hooking classes are loadable or seen on the stack, and whether
 * root signs such as an unlocked boot state, suspicious mounts or a set init property exist.
 * register builds one handler on the application context and binds it to a fixed channel name.
 * onMethodCall maps each method name to a boolean answer. Every detection method catches its own
 * exceptions and reports false, so a failing probe reads as "not detected" rather than as an
 * error.
 */
package com.daltenor.app.security

import android.content.Context
import android.os.Debug
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class AntiDebugHandler private constructor(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL = "com.daltenor.app/anti_debug"
        private const val TAG = "AntiDebug"

        fun register(flutterEngine: FlutterEngine, context: Context) {
            // The application context is kept, so the handler does not hold on to the Context that
            // was passed in.
            val handler = AntiDebugHandler(context.applicationContext)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(handler)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isDebuggerConnected" -> result.success(isDebuggerConnected())
                "isXposedInstalled" -> result.success(isXposedInstalled())
                "isCydiaPresent" -> {
                    // Always false on Android.
                    result.success(false)
                }
                "isMagiskPresent" -> result.success(isMagiskPresent())
                "isJailbroken" -> {
                    // iOS-only concept; always false on Android.
                    result.success(false)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // The detection methods catch their own exceptions, so this path mostly covers
            // failures outside them.
            result.error("ANTI_DEBUG_ERROR", e.message, null)
        }
    }

    // ---------------------------------------------------------------------------
    // Detection methods
    // ---------------------------------------------------------------------------

    private fun isDebuggerConnected(): Boolean {
        return try {
            // waitingForDebugger also counts, so an app launched in wait-for-debugger mode reports
            // true before a debugger actually attaches.
            Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks for the Xposed framework by looking for its classes, then for
     * Xposed-like frames in the current stack trace.
     */
    private fun isXposedInstalled(): Boolean {
        try {
            // Approach 1: Check for the XposedBridge class
            try {
                // A hit means the class is visible to this class's loader; returning at once skips
                // the later approaches.
                Class.forName("de.robv.android.xposed.XposedBridge")
                return true
            } catch (e: ClassNotFoundException) {
                // Not present
            }

            // Approach 2: Check for other Xposed framework classes
            try {
                Class.forName("de.robv.android.xposed.XposedHelpers")
                return true
            } catch (e: ClassNotFoundException) {
                // Not present
            }
        } catch (e: Exception) {
            // Any other exception from the class lookups ends the check as false, without trying
            // the stack-trace approach.
            return false
        }

        // Approach 3: Look for Xposed-like classes in the current stack trace
        return try {
            val stackTrace = Thread.currentThread().stackTrace
            // Only the current thread's frames are scanned, and class names are lowercased first,
            // so matching ignores case.
            stackTrace.any { element ->
                val className = element.className.lowercase()
                className.contains("xposed") || className.contains("lsposed") || className.contains("edxposed")
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks for the Magisk root manager presence.
     */
    private fun isMagiskPresent(): Boolean {
        return try {
            // An unlocked bootloader counts as a positive.
            if (checkSystemProperty("ro.boot.vbmeta.device_state", "unlocked")) {
                return true
            }

            // Check /proc/mounts for Magisk or KernelSU mounts.
            try {
                val procMounts = File("/proc/mounts")
                if (procMounts.exists()) {
                    // The whole mount table is read and lowercased, so any line containing
                    // "magisk" or "ksu" anywhere is a hit.
                    val mountsContent = procMounts.readText().lowercase()
                    if (mountsContent.contains("magisk") || mountsContent.contains("ksu")) {
                        return true
                    }
                }
            } catch (_: Exception) {
                // Check failed, continue
            }

            // Check for the Magisk init service
            if (checkSystemProperty("init.svc.magisk_service", null)) {
                return true
            }

            false
        } catch (e: Exception) {
            false
        }
    }

    private fun checkSystemProperty(key: String, expectedValue: String?): Boolean {
        return try {
            // SystemProperties is reached by reflection; a failed lookup or invocation yields
            // false, the same as a missing property.
            val systemPropClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropClass.getMethod("get", String::class.java)
            val value = getMethod.invoke(null, key) as? String
            if (value.isNullOrEmpty()) return false
            if (expectedValue == null) true else value.equals(expectedValue, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
}
