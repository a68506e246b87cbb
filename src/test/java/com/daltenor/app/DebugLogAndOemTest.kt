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

    @After fun tearDown() = NativeDebugLogBridge.setEnabled(false)

    @Test
    fun debugLogCaptureOnOffExpiryAndTail() {
        NativeDebugLogBridge.d("T", "before")
        NativeDebugLogBridge.setEnabled(true)
        NativeDebugLogBridge.i("T", "one")
        NativeDebugLogBridge.w("T", "two", IllegalStateException("boom"))
        val tail = NativeDebugLogBridge.tail()
        assertEquals(2, tail.size)
        assertTrue(tail[0].endsWith("[I/T] one"))
        assertTrue(tail[1].contains("[W/T] two") && tail[1].contains("IllegalStateException: boom"))
        assertEquals(listOf(tail[1]), NativeDebugLogBridge.tail(1))
        // Off drops what was captured and captures nothing more.
        NativeDebugLogBridge.setEnabled(false)
        NativeDebugLogBridge.i("T", "three")
        assertEquals(emptyList<String>(), NativeDebugLogBridge.tail())
        // A timed capture turns itself off when it expires.
        NativeDebugLogBridge.setEnabled(true, durationMs = 1)
        NativeDebugLogBridge.i("T", "four")
        Thread.sleep(5)
        assertFalse(NativeDebugLogBridge.isCaptureEnabled())
        assertEquals(emptyList<String>(), NativeDebugLogBridge.tail())
    }

    @Test
    fun oemPageForAListedMakerWithItsComponent() {
        ShadowBuild.setManufacturer("Xiaomi ")
        val page = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(page)
        assertTrue(OemBackgroundSettings.isAvailable(app))
        assertTrue(OemBackgroundSettings.open(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(page, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun oemFallbacksForAListedMakerWithoutItAndAnUnlistedMaker() {
        ShadowBuild.setManufacturer("samsung")
        assertFalse(OemBackgroundSettings.isAvailable(app))
        assertTrue(OemBackgroundSettings.open(app))
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)

        ShadowBuild.setManufacturer("Google")
        assertFalse(OemBackgroundSettings.isAvailable(app))
        assertFalse(OemBackgroundSettings.open(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
