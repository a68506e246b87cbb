package com.daltenor.app

/** Rate-limiting policy for sentinel sampling.
 *
 * Samples are due every 90 seconds; the five-second tolerance accepts a
 * sample that arrives slightly early. */
object SentinelSampling {
  const val INTERVAL_MS = 90_000L
  const val EARLY_TOLERANCE_MS = 5_000L

  fun isDue(
    nowMs: Long,
    lastSampledMs: Long,
  ): Boolean {
    if (lastSampledMs == 0L) return true
    // The threshold is 85,000 ms. Example: sampled at 10,000, due again from 95,000. A clock
    // moving backwards is never due.
    return nowMs - lastSampledMs >= INTERVAL_MS - EARLY_TOLERANCE_MS
  }

  fun parseStatusKb(
    status: String,
    key: String,
  ): Long? {
    val line = status.lines().firstOrNull { it.startsWith("$key:") } ?: return null
    // Accepts a line such as "VmRSS:   1234 kB". A zero value returns null.
    val match = Regex("^${Regex.escape(key)}:\\s+([0-9]+)\\s+kB\\s*$").find(line) ?: return null
    return match.groupValues[1].toLongOrNull()?.takeIf { it > 0L }
  }
}
