/*
 * Plain value holder for one earlier process exit: timestamp, reason and status codes, importance,
 * and memory sizes in kilobytes.
 */
package com.daltenor.app

data class PreviousProcessExit(
  val timestampMs: Long,
  val reasonCode: Int,
  val status: Int,
  val importance: Int,
  val pssKb: Long,
  val rssKb: Long,
)
