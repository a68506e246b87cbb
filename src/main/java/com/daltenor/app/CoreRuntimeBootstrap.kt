/*
 * Brings up the native core once per process and first stages two bundled binary asset files into
 * the app's files directory. ensureCoreInitialized prepares those files, loads the native library,
 * registers a crash subdirectory, initializes the core with the files directory path and turns on
 * file logging in debuggable builds. Asset staging is serialized within the process by the object
 * lock and across processes by a lock file. Each staged file is accepted only if its size and
 * SHA-256 match the source asset. Both flags are set only after success, so a failed call leaves
 * the next one free to retry.
 */
package com.daltenor.app

import android.content.Context
import android.content.pm.ApplicationInfo
import com.jalvirix.app.RustCore
import java.io.File
import java.security.MessageDigest

object CoreRuntimeBootstrap {
    private const val TAG = "JalviRix"

    /**
     * Set only at the end of a successful ensureCoreInitialized; volatile so isCoreInitialized can
     * read it without the object lock.
     */
    @Volatile
    private var coreInitialized = false

    /**
     * True only after both asset files were found valid or copied and verified; it is read as a
     * fast path before taking any lock.
     */
    @Volatile
    private var isGeoDataReady = false

    const val RUST_CRASH_DIR_NAME = "nfx_crash"

    @Synchronized
    fun ensureCoreInitialized(context: Context) {
        // A thrown RuntimeException leaves the flag false, so the next call repeats every step,
        // including loadLibrary.
        if (coreInitialized) return

        val datDir = context.filesDir.absolutePath
        // Staging failures are only logged, so the core is initialized even when the asset files
        // are missing.
        if (!isGeoDataReady) prepareGeoFiles(context)

        if (!RustCore.loadLibrary()) {
            throw RuntimeException("Failed to load Rust core library (libnfxcore.so)")
        }

        val crashDir = File(context.filesDir, RUST_CRASH_DIR_NAME)
        // The crash directory is registered only if it already exists or can be created; otherwise
        // startup continues without it.
        if (crashDir.isDirectory || crashDir.mkdirs()) {
            RustCore.setCrashDir(crashDir.absolutePath)
        }

        // Any nonzero result, for example -1, aborts startup with that code in the message.
        val initResult = RustCore.init(datDir)
        if (initResult != 0) {
            throw RuntimeException("Rust core init failed: $initResult")
        }

        val isDebugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebugBuild) {
            RustCore.setFileLogEnabled(true)
            NativeDebugLogBridge.i(TAG, "Core file logging enabled -> $datDir/logs/nfxcore.log")
        }
        NativeDebugLogBridge.i(TAG, "Rust core initialized: datDir=$datDir")
        coreInitialized = true
    }

    fun isCoreInitialized(): Boolean = coreInitialized

    @Synchronized
    fun prepareGeoFiles(context: Context) {
        if (isGeoDataReady) return
        // The lock file is shared by every process of the app, so two processes cannot stage the
        // same targets at once.
        ProcessFileLock.withLock(File(context.filesDir, "geo_assets.lock")) {
            prepareGeoFilesLocked(context)
        }
    }

    private fun prepareGeoFilesLocked(context: Context) {
        if (isGeoDataReady) return

        try {
            val dataDir = context.filesDir.absolutePath
            // Leftover temp files are removed before copying, including pid-named ones left by
            // other processes.
            deleteStaleGeoTempFiles(File(dataDir), "rd.bin")
            deleteStaleGeoTempFiles(File(dataDir), "rs.bin")

            // Candidates are tried in order, but the target name stays rd.bin whichever candidate
            // supplies the bytes.
            val ipReady = copyAssetToFile(
                context,
                "rd.bin",
                dataDir,
                listOf("rd.bin", "assets/bin/rd.bin", "flutter_assets/assets/bin/rd.bin", "geoip.dat")
            )
            val siteReady = copyAssetToFile(
                context,
                "rs.bin",
                dataDir,
                listOf("rs.bin", "assets/bin/rs.bin", "flutter_assets/assets/bin/rs.bin", "geosite.dat")
            )
            // If either file fails, the flag stays false and a later call retries both, keeping
            // any target that passes the check.
            isGeoDataReady = ipReady && siteReady
            if (isGeoDataReady) {
                NativeDebugLogBridge.d(TAG, "Geo files ready")
            } else {
                NativeDebugLogBridge.w(TAG, "Geo files missing, routing rules may degrade")
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers never see a staging failure.
            NativeDebugLogBridge.w(TAG, "Geo files prepare failed: ${e.message}", e)
        }
    }

    /**
     * Describes the chosen source asset: its asset path plus the byte count and lowercase hex
     * SHA-256 measured by reading it once.
     */
    data class AssetSpec(
        val assetName: String,
        val sizeBytes: Long,
        val sha256Hex: String
    )

    private fun copyAssetToFile(
        context: Context,
        fileName: String,
        targetDir: String,
        candidates: List<String>
    ): Boolean {
        val target = File(targetDir, fileName)
        val assetSpec = resolveAssetSpec(context, candidates) ?: run {
            NativeDebugLogBridge.w(TAG, "Could not resolve asset source for $fileName")
            return false
        }

        /**
         * An existing target is kept only if both size and hash match. A hash that cannot be read
         * is null, never equals the spec, and triggers a re-copy.
         */
        if (target.exists()) {
            val targetSize = target.length()
            val targetHash = runCatching {
                target.inputStream().use { input -> hashStream(input).second }
            }.getOrNull()
            if (targetSize == assetSpec.sizeBytes && targetHash == assetSpec.sha256Hex) {
                NativeDebugLogBridge.d(TAG, "$fileName already exists (${targetSize} bytes, hash ok)")
                return true
            }
            val reason = when {
                targetSize != assetSpec.sizeBytes -> "size mismatch ($targetSize vs ${assetSpec.sizeBytes})"
                targetHash == null -> "hash read failed"
                else -> "hash mismatch"
            }
            NativeDebugLogBridge.w(TAG, "$fileName exists but is invalid ($reason), re-copying")
            if (!target.delete()) {
                NativeDebugLogBridge.w(TAG, "Failed to delete invalid $fileName before re-copy")
            }
        }

        // Copy to a pid-unique tmp first, then rename to target for atomicity
        val tmp = File(targetDir, "$fileName.${android.os.Process.myPid()}.tmp")
        try {
            tmp.delete()
            context.assets.open(assetSpec.assetName).use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            // The copy is re-read from disk and hashed, so a short or corrupted write fails
            // validation.
            val tmpSize = tmp.length()
            val tmpHash = tmp.inputStream().use { input -> hashStream(input).second }
            if (tmpSize == assetSpec.sizeBytes && tmpHash == assetSpec.sha256Hex) {
                // The target is removed before the rename. If either step fails, the tmp file is
                // deleted and false is returned.
                if (target.exists() && !target.delete()) {
                    NativeDebugLogBridge.w(TAG, "Failed to remove stale $fileName before rename")
                    tmp.delete()
                    return false
                }
                if (!tmp.renameTo(target)) {
                    NativeDebugLogBridge.w(TAG, "Failed to rename tmp to $fileName")
                    tmp.delete()
                    return false
                }
                NativeDebugLogBridge.d(TAG, "Copied ${assetSpec.assetName} to $fileName (${tmpSize} bytes, hash ok)")
                return true
            }

            NativeDebugLogBridge.w(
                TAG,
                "Copied ${assetSpec.assetName} but validation failed (size=$tmpSize/${assetSpec.sizeBytes}, hashOk=${tmpHash == assetSpec.sha256Hex})"
            )
            tmp.delete()
            return false
        } catch (e: Exception) {
            tmp.delete()
            NativeDebugLogBridge.w(TAG, "Could not copy $fileName from asset ${assetSpec.assetName}")
        }
        return false
    }

    /**
     * Reads to end of stream in 8192-byte chunks, returning the total byte count and the hex
     * digest; closing the stream is left to the caller.
     */
    private fun hashStream(input: java.io.InputStream): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8192)
        var size = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            size += read.toLong()
        }
        return Pair(size, digest.digest().toHexString())
    }

    private fun ByteArray.toHexString(): String {
        val hex = CharArray(size * 2)
        val lookup = "0123456789abcdef".toCharArray()
        for (i in indices) {
            val value = this[i].toInt() and 0xFF
            // High nibble first: byte 0xA7 (167) gives lookup[10] = 'a', then lookup[7] = '7'.
            hex[i * 2] = lookup[value ushr 4]
            hex[i * 2 + 1] = lookup[value and 0x0F]
        }
        return String(hex)
    }

    /**
     * Failing to open or read one candidate falls through to the next; null means none worked.
     */
    private fun resolveAssetSpec(context: Context, candidates: List<String>): AssetSpec? {
        for (candidate in candidates) {
            try {
                context.assets.open(candidate).use { input ->
                    val (size, hash) = hashStream(input)
                    return AssetSpec(candidate, size, hash)
                }
            } catch (_: Exception) {
                // try next asset candidate
            }
        }
        return null
    }

    /**
     * Deletes rd.bin.tmp and pid-named files such as rd.bin.1234.tmp, but not rd.bin itself.
     * Directories are skipped, and a null listing does nothing.
     */
    internal fun deleteStaleGeoTempFiles(targetDir: File, targetName: String) {
        val fixedTmp = "$targetName.tmp"
        val prefix = "$targetName."
        targetDir.listFiles()?.forEach { file ->
            val isTmp = file.isFile && (
                file.name == fixedTmp ||
                    (file.name.startsWith(prefix) && file.name.endsWith(".tmp"))
                )
            if (isTmp) {
                file.delete()
            }
        }
    }
}
