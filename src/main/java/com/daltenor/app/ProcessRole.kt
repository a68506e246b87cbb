/*
 * Classifies the running process as UI or VPN by its name suffix and caches the answer after the
 * first lookup.
 */
package com.daltenor.app

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/** Which process the code runs in: the main process is the UI process,
 * the `:vpn` process is the VPN process. */
enum class ProcessRole(val wire: String) {
  UI("ui"),
  VPN("vpn");

  companion object {
    const val VPN_PROCESS_SUFFIX = ":vpn"

    @Volatile
    private var cached: ProcessRole? = null

    /**
     * Concurrent first calls may each compute the role, but they store the same value.
     */
    fun current(context: Context): ProcessRole = cached ?: fromProcessName(processName(context)).also { cached = it }

    /**
     * Null, or any name without the suffix, gives UI; for example, "pkg:vpn" gives VPN.
     */
    fun fromProcessName(processName: String?): ProcessRole = if (processName?.endsWith(VPN_PROCESS_SUFFIX) == true) VPN else UI

    fun vpnProcessName(packageName: String): String = "$packageName$VPN_PROCESS_SUFFIX"

    fun processName(context: Context): String? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
      } else {
        try {
          // Before API 28 the name is the first NUL-separated field of the command line; an empty
          // field gives null, and a read error gives the package name, which classifies as UI.
          File("/proc/self/cmdline")
            .readText()
            .substringBefore('\u0000')
            .takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
          context.packageName
        }
      }
  }
}
