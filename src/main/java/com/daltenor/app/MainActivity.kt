/*
 * Hosts the Flutter UI and registers its native method channels: the security handlers, the
 * core-host channel, crash-log access and OEM background settings. onStart and onStop report
 * foreground state to the screen-capture handler and to the process's core host. onActivityResult
 * hands the VPN consent answer to the kept CoreHostChannel.
 */
package com.daltenor.app

import android.content.Intent
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.security.AntiDebugHandler
import com.daltenor.app.security.AntiTamperingHandler
import com.daltenor.app.security.ScreenCaptureHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The Flutter activity: registers the platform channels the Dart side calls. */
class MainActivity : FlutterActivity() {
    companion object {
        private const val CRASH_LOGS_CHANNEL = "com.daltenor.app/crash_logs"
        private const val OEM_BACKGROUND_SETTINGS_CHANNEL = "com.daltenor.app/oem_background_settings"
    }

    /**
     * Kept so that onActivityResult can deliver the consent answer; it stays null until
     * configureFlutterEngine has run, and the safe call then drops the answer.
     */
    private var coreHostChannel: CoreHostChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AntiDebugHandler.register(flutterEngine, this)
        AntiTamperingHandler.register(flutterEngine, this)
        ScreenCaptureHandler.register(flutterEngine, this)
        coreHostChannel = CoreHostChannel.register(flutterEngine, this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Both handlers are method references on this activity, so NativeCrashHandler and
        // OemBackgroundSettings receive the activity as their context.
        MethodChannel(messenger, CRASH_LOGS_CHANNEL).setMethodCallHandler(::onCrashLogsCall)
        MethodChannel(messenger, OEM_BACKGROUND_SETTINGS_CHANNEL).setMethodCallHandler(::onOemBackgroundSettingsCall)
    }

    private fun onCrashLogsCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "readPendingCrashLogEntries" -> result.success(NativeCrashHandler.readPendingCrashLogEntries(this))
            "readPendingCrashLogs" -> result.success(NativeCrashHandler.readPendingCrashLogs(this))
            "deleteCrashLog" -> {
                val id = call.argument<String>("id")
                // A Dart int arrives as an Int or a Long, by its size.
                val timestamp = call.argument<Number>("timestamp")?.toLong()
                when {
                    // When both an id and a timestamp are sent, the id wins and the timestamp is
                    // ignored.
                    id != null -> result.success(NativeCrashHandler.deleteCrashLog(this, id))
                    timestamp != null -> result.success(NativeCrashHandler.deleteCrashLog(this, timestamp))
                    else -> result.error("INVALID_ARGS", "Missing id or timestamp argument", null)
                }
            }
            "deleteAllCrashLogs" -> {
                NativeCrashHandler.deleteAllCrashLogs(this)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** The activity is the context, so the settings page opens in this task. */
    private fun onOemBackgroundSettingsCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(OemBackgroundSettings.isAvailable(this))
            "open" -> result.success(OemBackgroundSettings.open(this))
            else -> result.notImplemented()
        }
    }

    override fun onStart() {
        super.onStart()
        ScreenCaptureHandler.instance?.onActivityStarted(this)
        // The core host is told the UI is visible each time the activity starts, and onStop undoes
        // this.
        CoreHostHub.get(this).setUiForeground(true)
    }

    override fun onStop() {
        // Both notices go out before super.onStop, while the activity is still in its started
        // state.
        ScreenCaptureHandler.instance?.onActivityStopped(this)
        CoreHostHub.get(this).setUiForeground(false)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CoreHostChannel.REQUEST_VPN_CONSENT) {
            // Only RESULT_OK counts as granted; a cancelled screen or any other code reports
            // false.
            coreHostChannel?.onConsentResult(resultCode == RESULT_OK)
        }
    }
}
