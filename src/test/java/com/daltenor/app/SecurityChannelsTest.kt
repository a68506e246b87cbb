/*
 * Exercises the anti-debug, anti-tampering and screen-capture method channels through
 * MainActivity, calling them as the Dart side would. Answers are compared as whole Answer values,
 * so both the reply kind and the value must match. The screen-capture test also plays the Dart
 * listener and the system's capture observer. It moves Robolectric's main-looper clock forward to
 * drive the retries.
 */
package com.daltenor.app

import android.app.IScreenCaptureObserver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class SecurityChannelsTest {
    private val antiDebug = "com.daltenor.app/anti_debug"
    private val antiTampering = "com.daltenor.app/anti_tampering"
    private val screenCapture = "com.daltenor.app/screen_capture"

    @Test
    fun antiDebugChecksAnswerThroughMainActivity() {
        val dart = DartSide()
        // In the test host none of these conditions holds, so each check must answer success with
        // false.
        for (method in listOf("isDebuggerConnected", "isXposedInstalled", "isMagiskPresent", "isCydiaPresent", "isJailbroken")) {
            assertEquals(method, DartSide.Answer("success", false), dart.call(antiDebug, method))
        }
    }

    @Test
    fun antiTamperingChecksAnswerThroughMainActivity() {
        val dart = DartSide()
        val app = dart.activity.applicationContext
        // Robolectric's package carries no signing certificate and its APK no classes.dex.
        assertEquals(DartSide.Answer("success", null), dart.call(antiTampering, "getAppSignature"))
        assertEquals(DartSide.Answer("success", null), dart.call(antiTampering, "getDexChecksum"))
        assertEquals(DartSide.Answer("success", false), dart.call(antiTampering, "isInstalledFromPlayStore"))
        assertEquals(DartSide.Answer("success", false), dart.call(antiTampering, "isDebuggableAPK"))

        // The file is created in the app's own files directory so that getFilePermissions can read
        // its mode.
        val file = File(app.filesDir, "probe").apply { writeText("x"); setReadable(true) }
        @Suppress("UNCHECKED_CAST")
        val perms = dart.call(antiTampering, "getFilePermissions", mapOf("path" to file.path)).value as Map<String, Int>
        // 0xF000 masks the file-type bits of the stat mode, and 0x8000 is the regular-file type.
        assertEquals("regular file", 0x8000, perms.getValue("mode") and 0xF000)
        // Without a path argument the call fails with INVALID_ARGS instead of answering a value.
        assertEquals("INVALID_ARGS", dart.call(antiTampering, "getFilePermissions", emptyMap<String, Any>()).code)

        // The process info must be this test process's own uid, pid and package name.
        assertEquals(
            mapOf("uid" to android.os.Process.myUid(), "pid" to android.os.Process.myPid(), "packageName" to app.packageName),
            dart.call(antiTampering, "getProcessInfo").value,
        )
    }

    @Test
    fun screenCaptureEventIsPushedRetriedUntilAckedAndHeldWhileStopped() {
        val dart = DartSide()
        // The Dart listener: answers each pushed event from the script, then acks with true.
        val script = ArrayDeque(listOf<Any>("later", false))
        val pushed = mutableListOf<Long>()
        dart.messenger.setDartHandler(screenCapture, object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                assertEquals("onScreenCaptured", call.method)
                // Records each push's sequence so that retries of one event can be told apart from
                // a new event.
                pushed += (call.arguments as Map<*, *>)["sequence"] as Long
                result.success(script.removeFirstOrNull() ?: true)
            }
        })
        // The system's part: it tells the activity's capture observer that the screen was captured.
        val observer = {
            val handler = ReflectionHelpers.getField<Any>(dart.activity, "mScreenCaptureCallbackHandler")
            ReflectionHelpers.getField<IScreenCaptureObserver>(handler, "mObserver").onScreenCaptured()
            ShadowLooper.idleMainLooper()
        }

        // No media projection runs in the test, so the answer is false.
        assertEquals(DartSide.Answer("success", false), dart.call(screenCapture, "isMediaProjectionActive"))
        // Before Dart listens, a capture is kept, not pushed.
        observer()
        assertEquals(emptyList<Long>(), pushed)
        // Starting delivery pushes the kept capture at once, so one push has happened before any
        // time passes.
        assertEquals(DartSide.Answer("success", true), dart.call(screenCapture, "startScreenshotEventDelivery"))
        assertEquals(1, pushed.size)
        val first = pushed[0]
        // Two non-true answers: retried after 250 ms and 500 ms, then acked.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // Three pushes of the same sequence: the first was answered "later", the first retry
        // false, and the second retry acked it.
        assertEquals(listOf(first, first, first), pushed)
        // Five more seconds bring no push, so an acked event leaves the retry schedule.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals("acked events are not sent again", 3, pushed.size)

        assertEquals(DartSide.Answer("success", true), dart.call(screenCapture, "stopScreenshotEventDelivery"))
        // Captured while delivery is stopped: the event is held, not pushed.
        observer()
        assertEquals(3, pushed.size)
        // Restarting delivery pushes the held capture with the next sequence, and the empty script
        // shows that it was acked on its first push.
        dart.call(screenCapture, "startScreenshotEventDelivery")
        assertEquals(listOf(first, first, first, first + 1), pushed)
        assertTrue(script.isEmpty())
    }
}
