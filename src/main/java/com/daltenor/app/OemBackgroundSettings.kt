/*
 * Looks up the device manufacturer, lowercased and trimmed, in a table of known settings
 * activities. It tries each candidate in turn, launches the first one the package manager reports,
 * and otherwise opens this app's details page, but only for manufacturers listed in the table.
 * isAvailable and open share resolve, so both make the same choice, and start turns every launch
 * error into false.
 */
package com.daltenor.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens vendor-specific "allow autostart / allow background" settings pages.
 *
 * Every component name is checked against the package manager before it is
 * launched, so a missing or wrong candidate degrades to the app-details page
 * instead of throwing.
 */
object OemBackgroundSettings {

  /**
   * One explicit component to try: a package name plus a fully qualified activity class, combined
   * into a ComponentName in resolve.
   */
  data class Candidate(val packageName: String, val activity: String)

  /**
   * Keys must be lowercase with no surrounding spaces to match manufacturer, and list order is the
   * try order, so earlier entries win; xiaomi, redmi and poco share the same single candidate.
   */
  private val candidatesByManufacturer: Map<String, List<Candidate>> = mapOf(
    "xiaomi" to listOf(
      Candidate(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity",
      ),
    ),
    "redmi" to listOf(
      Candidate(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity",
      ),
    ),
    "poco" to listOf(
      Candidate(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity",
      ),
    ),
    "vivo" to listOf(
      Candidate(
        "com.iqoo.secure",
        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
      ),
      Candidate(
        "com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
      ),
      Candidate(
        "com.iqoo.secure",
        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
      ),
    ),
    "oppo" to listOf(
      Candidate(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
      ),
      Candidate(
        "com.oppo.safe",
        "com.oppo.safe.permission.startup.StartupAppListActivity",
      ),
      Candidate(
        "com.coloros.safecenter",
        "com.coloros.safecenter.startupapp.StartupAppListActivity",
      ),
    ),
    "realme" to listOf(
      Candidate(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
      ),
      Candidate(
        "com.coloros.safecenter",
        "com.coloros.safecenter.startupapp.StartupAppListActivity",
      ),
    ),
    "oneplus" to listOf(
      Candidate(
        "com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
      ),
    ),
    "huawei" to listOf(
      Candidate(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
      ),
      Candidate(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity",
      ),
    ),
    "honor" to listOf(
      Candidate(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity",
      ),
      Candidate(
        "com.hihonor.systemmanager",
        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
      ),
    ),
    "samsung" to listOf(
      Candidate(
        "com.samsung.android.lool",
        "com.samsung.android.sm.ui.battery.BatteryActivity",
      ),
      Candidate(
        "com.samsung.android.lool",
        "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
      ),
      Candidate(
        "com.samsung.android.lool",
        "com.samsung.android.sm.battery.ui.BatteryActivity",
      ),
    ),
    "asus" to listOf(
      Candidate(
        "com.asus.mobilemanager",
        "com.asus.mobilemanager.powersaver.PowerSaverSettings",
      ),
      Candidate(
        "com.asus.mobilemanager",
        "com.asus.mobilemanager.autostart.AutoStartActivity",
      ),
    ),
    "letv" to listOf(
      Candidate(
        "com.letv.android.letvsafe",
        "com.letv.android.letvsafe.AutobootManageActivity",
      ),
    ),
    "nokia" to listOf(
      Candidate(
        "com.evenwell.powersaving.g3",
        "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity",
      ),
    ),
  )

  /**
   * Normalised so values such as " Samsung " and "SAMSUNG" both look up the "samsung" entry; a
   * null value matches no key.
   */
  private val manufacturer: String
    get() =
      Build.MANUFACTURER
        .orEmpty()
        .trim()
        .lowercase()

  private fun resolve(context: Context): Intent? {
    // An unknown manufacturer returns null at once, without querying the package manager.
    val candidates = candidatesByManufacturer[manufacturer] ?: return null
    val pm = context.packageManager
    for (candidate in candidates) {
      // The intent has a component and no action, so it only matches if that exact activity is
      // declared on the device.
      val intent =
        Intent().setComponent(
          ComponentName(candidate.packageName, candidate.activity),
        )
      val declared =
        try {
          // A non-empty result counts as declared; an exception while querying counts as not
          // declared, and the loop moves on to the next candidate.
          pm
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .isNotEmpty()
        } catch (_: Exception) {
          false
        }
      // The first declared candidate wins, and later ones are never checked.
      if (declared) {
        return intent
      }
    }
    // Reached when the manufacturer is listed but none of its candidates is declared on this
    // device.
    return null
  }

  private fun start(
    context: Context,
    intent: Intent,
  ): Boolean =
    try {
      // A non-Activity context, such as an Application or Service, needs FLAG_ACTIVITY_NEW_TASK to
      // start an activity; the flag is added to the caller's intent object itself.
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // A declared component can still fail to start, for example with a SecurityException, and
      // every exception becomes false so that open can fall back.
      context.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }

  /** True when [open] will launch a dedicated vendor page rather than the
   *  generic application-details page. */
  fun isAvailable(context: Context): Boolean = resolve(context) != null

  /** Opens the vendor background-permission page, falling back to the app
   *  details page for known vendors. Returns false if no page was shown. */
  fun open(context: Context): Boolean {
    // The vendor page is tried first; if it resolves but fails to start, control falls through to
    // the generic page instead of returning false.
    resolve(context)?.let { vendor ->
      if (start(context, vendor)) return true
    }
    // An unlisted manufacturer ends here and returns false without launching anything; a listed
    // one gets the details page even when it has no working candidate.
    if (manufacturer in candidatesByManufacturer) {
      val details =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          // A package: URI naming this app, so the settings screen opens on this app's own entry.
          data = Uri.parse("package:${context.packageName}")
        }
      // The result now depends only on whether the details page started.
      return start(context, details)
    }
    return false
  }
}
