package com.daltenor.app.corehost

/**
 * Decides when the UI should yield: once it has spent [backgroundMs] (default 10 min) in the
 * background while idle, or [trimGraceMs] (default 1 min) after a trim signal of at least
 * [TRIM_MEMORY_BACKGROUND].
 */
internal class UiYieldPolicy(
    val backgroundMs: Long = 10 * 60 * 1000L,
    val trimGraceMs: Long = 60 * 1000L,
) {
    /**
     * @param uiVisible the UI is still attached (false means it already yielded).
     * @param uiBackgrounded the app is currently in the background.
     * @param idle nothing is holding the engine.
     * @param sticky the engine was already released before; yielding again is skipped.
     * @param backgroundedSinceMs when the app went to the background, or null if it hasn't.
     * @param runningAppTrimLevel the most recent `onTrimMemory(level)` value, or null if none.
     */
    fun shouldYield(
        uiVisible: Boolean,
        uiBackgrounded: Boolean,
        idle: Boolean,
        sticky: Boolean,
        backgroundedSinceMs: Long?,
        nowMs: Long,
        runningAppTrimLevel: Int?,
    ): Boolean {
        // All gates must hold; with no background timestamp there is nothing to measure, so the UI
        // never yields.
        if (!uiVisible || !uiBackgrounded || !idle || sticky || backgroundedSinceMs == null) return false
        val elapsed = nowMs - backgroundedSinceMs
        // With the default 600,000 ms, backgrounded at 0 and now 600,000 yields even without any
        // trim signal.
        if (elapsed >= backgroundMs) return true
        // A missing trim level maps to -1, below every trim level, so only the background rule
        // applies. Level 40 at elapsed 60,000 ms yields.
        return (runningAppTrimLevel ?: -1) >= TRIM_MEMORY_BACKGROUND && elapsed >= trimGraceMs
    }

    companion object {
        // Android's ComponentCallbacks2 trim levels.
        const val TRIM_MEMORY_UI_HIDDEN: Int = 20

        /**
         * Level 20 (UI hidden) is below this, so it alone never shortens the wait.
         */
        const val TRIM_MEMORY_BACKGROUND: Int = 40
    }
}
