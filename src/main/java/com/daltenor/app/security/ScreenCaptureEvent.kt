/*
 * One screen capture, with its store-assigned sequence and capture time in epoch milliseconds.
 */
package com.daltenor.app.security

data class ScreenCaptureEvent(val sequence: Long, val capturedAtEpochMs: Long)
