package com.daltenor.app

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Small cross-process mutex backed by a file lock, also serialized within
 * this process. If the file lock cannot be taken, the block still runs. */
object ProcessFileLock {
  private val inProcess = ConcurrentHashMap<String, ReentrantLock>()

  fun <T> withLock(
    lockFile: File,
    block: () -> T,
  ): T {
    val key = lockFile.absolutePath
    // There is one lock per absolute path, and entries are never removed. Callers in this process
    // queue here, so the same JVM never requests the file lock twice.
    val local = inProcess.getOrPut(key) { ReentrantLock() }
    local.withLock {
      var lockFileAccess: RandomAccessFile? = null
      var lock: FileLock? = null
      try {
        lockFile.parentFile?.mkdirs()
        lockFileAccess = RandomAccessFile(lockFile, "rw")
        // This call blocks until other processes release the lock. Any failure is swallowed, and
        // the block then runs without cross-process exclusion.
        lock = lockFileAccess.channel.lock()
      } catch (_: Exception) {
      }
      try {
        return block()
      } finally {
        try {
          lock?.release()
        } catch (_: Exception) {
        }
        try {
          lockFileAccess?.close()
        } catch (_: Exception) {
        }
      }
    }
  }
}
