package com.daltenor.app

/**
 * Decides whether Core is confirmed stopped: a stop code, when present, must report success (0),
 * and the lifecycle oracle must report stopped (0); without a lifecycle oracle the legacy running
 * flag decides.
 */
object CoreStopConfirmation {
    fun isStopped(stopResultCode: Int?, lifecycle: Int?, legacyRunning: Boolean): Boolean {
        if (stopResultCode != null && stopResultCode != 0) return false
        return if (lifecycle != null) lifecycle == 0 else !legacyRunning
    }
}
