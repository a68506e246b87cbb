/*
 * Calls a native start with a config handle, closing that handle when loading fails or start
 * throws UnsatisfiedLinkError, then rethrowing the original error.
 */
package com.jalvirix.app

internal object NativeCallGuard {
    fun closeSuppressed(configHandle: Int, failure: Throwable, closeUnconsumed: (Int) -> Unit) {
        // A close failure is only attached as suppressed, so the original error stays the one
        // thrown.
        runCatching { closeUnconsumed(configHandle) }.onFailure { close -> failure.addSuppressed(close) }
    }

    fun loadAndStart(
        configHandle: Int,
        ensureLoaded: () -> Unit,
        nativeStart: (Int) -> Int,
        closeUnconsumed: (Int) -> Unit,
    ): Int {
        try {
            ensureLoaded()
        } catch (failure: Throwable) {
            // The handle is closed before rethrowing, because it was never passed to nativeStart.
            closeSuppressed(configHandle, failure, closeUnconsumed)
            throw failure
        }
        // Other throwables from nativeStart propagate without closing the handle.
        try {
            return nativeStart(configHandle)
        } catch (failure: UnsatisfiedLinkError) {
            closeSuppressed(configHandle, failure, closeUnconsumed)
            throw failure
        }
    }
}
