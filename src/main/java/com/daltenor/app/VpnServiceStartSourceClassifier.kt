/*
 * Maps intent presence and action to a VpnServiceStartSource, checked in a fixed order.
 */
package com.daltenor.app

import android.net.VpnService

object VpnServiceStartSourceClassifier {
    fun classify(
        action: String?,
        hasIntent: Boolean,
        ownStartAction: String,
        alwaysOnAction: String = VpnService.SERVICE_INTERFACE,
    ): VpnServiceStartSource = when {
        // A missing intent wins before any action comparison.
        !hasIntent -> VpnServiceStartSource.STICKY_RESTART
        action == ownStartAction -> VpnServiceStartSource.ACTION_START
        action == alwaysOnAction -> VpnServiceStartSource.ALWAYS_ON
        else -> VpnServiceStartSource.OTHER
    }
}
