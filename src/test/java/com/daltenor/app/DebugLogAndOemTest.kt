/*
 * Checks two things against Robolectric's host. The first is the native debug log's capture switch
 * and its tail buffer. The second is the maker-specific background settings page reached over the
 * oem_background_settings channel. The log test walks the capture through on, off and a timed
 * expiry in that order, and each step relies on the state the previous one left. The OEM tests set
 * the reported manufacturer first, because what is available and what opens follow from it. They
 * then read the started intent from the activity's or the application's shadow.
 */
package com.daltenor.app

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(AppTestRunner::class)
class DebugLogAndOemTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Capture state lives on the bridge object, not on the test instance, so it is switched off
     * after each test; otherwise a later test would find lines already in the tail.
     */
    @After fun tearDown() = NativeDebugLogBridge.setEnabled(false)

    @Test
    fun debugLogCaptureOnOffExpiryAndTail() {
        // This is logged while capture is off, so it must not reach the tail: the expected size of
        // 2 counts only "one" and "two".
        NativeDebugLogBridge.d("T", "before")
        NativeDebugLogBridge.setEnabled(true)
        NativeDebugLogBridge.i("T", "one")
        // The throwable ends up in the same tail entry as its message, as the contains checks on
        // tail[1] show.
        NativeDebugLogBridge.w("T", "two", IllegalStateException("boom"))
        val tail = NativeDebugLogBridge.tail()
        assertEquals(2, tail.size)
        assertTrue(tail[0].endsWith("[I/T] one"))
        assertTrue(tail[1].contains("[W/T] two") && tail[1].contains("IllegalStateException: boom"))
        // tail(n) keeps the newest n entries: with two captured, tail(1) is just the warning.
        assertEquals(listOf(tail[1]), NativeDebugLogBridge.tail(1))
        // Off drops what was captured and captures nothing more.
        NativeDebugLogBridge.setEnabled(false)
        NativeDebugLogBridge.i("T", "three")
        assertEquals(emptyList<String>(), NativeDebugLogBridge.tail())
        // A timed capture turns itself off when it expires.
        NativeDebugLogBridge.setEnabled(true, durationMs = 1)
        NativeDebugLogBridge.i("T", "four")
        // The 5 ms sleep outlasts the 1 ms duration, so the capture has expired and the tail is as
        // empty as after an explicit off.
        Thread.sleep(5)
        assertFalse(NativeDebugLogBridge.isCaptureEnabled())
        assertEquals(emptyList<String>(), NativeDebugLogBridge.tail())
    }

    /**
     * Sends method on the channel as the Dart side would and keeps only the reply's value.
     */
    private fun oem(dart: DartSide, method: String) = dart.call("com.daltenor.app/oem_background_settings", method).value

    @Test
    fun oemPageForAListedMakerWithItsComponentFromTheDartSide() {
        // Even with the trailing space and the capital letter, this name still selects the listed
        // page, so the maker match tolerates both.
        ShadowBuild.setManufacturer("Xiaomi ")
        val page = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Registering the activity makes the page resolvable; without it, as in the next test,
        // isAvailable answers false.
        shadowOf(app.packageManager).addActivityIfNotPresent(page)
        val dart = DartSide()
        assertEquals(true, oem(dart, "isAvailable"))
        assertEquals(true, oem(dart, "open"))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(page, started.component)
        // Opened from the activity, so in its task.
        assertEquals(0, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // From a context that is no activity it takes a new task.
        assertTrue(OemBackgroundSettings.open(app))
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun oemFallbacksForAListedMakerWithoutItAndAnUnlistedMaker() {
        val dart = DartSide()
        // No page is registered for samsung, so open falls back to the app's details screen and
        // still answers true.
        ShadowBuild.setManufacturer("samsung")
        assertEquals(false, oem(dart, "isAvailable"))
        assertEquals(true, oem(dart, "open"))
        val details = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)

        // An unlisted maker has no page and no fallback: isAvailable and open both answer false
        // and nothing is started.
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, oem(dart, "isAvailable"))
        assertEquals(false, oem(dart, "open"))
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }
}
