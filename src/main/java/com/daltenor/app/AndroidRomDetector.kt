/*
 * Guesses a vendor Android skin name by lowercasing the manufacturer, brand and model joined with
 * spaces and searching for known skin keywords, returning "unknown" when none match.
 */
package com.daltenor.app

object AndroidRomDetector {
    fun detect(
        manufacturer: String?,
        brand: String?,
        model: String?
    ): String {
        val joined = listOfNotNull(manufacturer, brand, model).joinToString(" ").lowercase()
        // Checks run top to bottom and the first match wins, so text containing both "hyperos" and
        // "miui" yields "HyperOS".
        return when {
            joined.contains("coloros") || joined.contains("color os") -> "ColorOS"
            joined.contains("hyperos") || joined.contains("hyper os") -> "HyperOS"
            joined.contains("miui")                                   -> "MIUI"
            joined.contains("harmonyos") || joined.contains("harmony os") -> "HarmonyOS"
            joined.contains("emui")                                   -> "EMUI"
            joined.contains("originos") || joined.contains("origin os") -> "OriginOS"
            joined.contains("magicos") || joined.contains("magic os") -> "MagicOS"
            joined.contains("one ui") || joined.contains("oneui")    -> "One UI"
            else                                                      -> "unknown"
        }
    }
}
