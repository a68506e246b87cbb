package com.daltenor.app

import android.app.ApplicationExitInfo

/** Classifies the Android exit record (ApplicationExitInfo) of a previous process. */
object PreviousProcessExitPolicy {
    /** Signals that mean the process crashed rather than being killed. */
    private val CRASH_SIGNALS = setOf(4, 6, 7, 8, 11) // SIGILL, SIGABRT, SIGBUS, SIGFPE, SIGSEGV

    /** The earliest exit inside the session window, both ends included; null when none. */
    fun selectForSession(
        exits: List<PreviousProcessExit>,
        sessionStartedMs: Long,
        sessionEndedBoundMs: Long,
    ): PreviousProcessExit? =
        exits.filter { it.timestampMs in sessionStartedMs..sessionEndedBoundMs }.minByOrNull { it.timestampMs }

    /** The `ApplicationExitInfo.REASON_*` name in lower case, e.g. "low_memory". */
    fun reasonLabel(reasonCode: Int): String = when (reasonCode) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
        else -> "unknown"
    }

    /**
     * What killed the process, as its reason label; null without a record, or for a crash, an ANR
     * or the process's own exit. For REASON_SIGNALED the status is the signal number.
     */
    fun killClass(reasonCode: Int?, status: Int): String? = when (reasonCode) {
        null,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_EXIT_SELF -> null
        ApplicationExitInfo.REASON_SIGNALED -> if (status in CRASH_SIGNALS) null else reasonLabel(reasonCode)
        else -> reasonLabel(reasonCode)
    }

    /** Never null: without a record the exit is only known to have been unclean. */
    fun crashType(reasonCode: Int?, status: Int): String = when {
        reasonCode == null -> "unclean_exit"
        reasonCode == ApplicationExitInfo.REASON_CRASH -> "java_crash"
        reasonCode == ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        reasonCode == ApplicationExitInfo.REASON_SIGNALED && status in CRASH_SIGNALS -> "native_crash"
        reasonCode == ApplicationExitInfo.REASON_ANR -> "anr"
        reasonCode == ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        else -> "process_killed"
    }
}
