@file:JvmName("CoreHostRuntimeKt")

package com.daltenor.app.vpnproc

import com.daltenor.app.ProcessRole
import java.util.concurrent.Executor

/**
 * Runs the JNI ABI prefetch on the lifecycle executor, but only in the VPN
 * process; in other roles nothing is scheduled.
 */
internal fun scheduleJniAbiPrefetch(
    role: ProcessRole,
    lifecycle: Executor,
    prefetch: () -> Unit,
) {
    // Returns immediately. The prefetch is queued behind earlier work on the lifecycle executor.
    if (role == ProcessRole.VPN) lifecycle.execute { prefetch() }
}
