/*
 * Exposes app integrity checks to Flutter code over a method channel: onMethodCall maps each
 * method name to a private check and returns its value or error through the Result. Most checks
 * run on the calling thread, but the dex hash runs on a new thread and posts its reply back to the
 * main looper. Every check except getProcessInfo catches its own exceptions and returns null or
 * false, so the outer catch only sees errors that escape them. Hashes are returned as lowercase
 * hex strings built by sha256 and bytesToHex.
 */
package com.daltenor.app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.ErrnoException
import android.system.Os
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * The constructor is private, so instances come only from register.
 */
class AntiTamperingHandler private constructor(private val context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL = "com.daltenor.app/anti_tampering"
        private const val TAG = "AntiTampering"

        /**
         * The handler keeps the application context rather than the context passed in, so it holds
         * no reference to an Activity.
         */
        fun register(flutterEngine: FlutterEngine, context: Context) {
            val appContext = context.applicationContext
            val handler = AntiTamperingHandler(appContext)
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            channel.setMethodCallHandler(handler)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getAppSignature" -> result.success(getAppSignature())
                "getDexChecksum" -> {
                    // Reading the APK can be slow, so hash off the main thread
                    Thread { runDexChecksum(result) }.start()
                }
                "isInstalledFromPlayStore" -> result.success(isInstalledFromPlayStore())
                "isDebuggableAPK" -> result.success(isDebuggableAPK())
                "getFilePermissions" -> {
                    // A missing path is reported as INVALID_ARGS instead of passing null to stat.
                    val path = call.argument<String>("path")
                    if (path != null) {
                        result.success(getFilePermissions(path))
                    } else {
                        result.error("INVALID_ARGS", "Missing path argument", null)
                    }
                }
                "getProcessInfo" -> result.success(getProcessInfo())
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // A failing call produces exactly one reply here, so the Dart caller is not left
            // waiting.
            result.error("ANTI_TAMPERING_ERROR", e.message, null)
        }
    }

    /**
     * Only the first signer certificate is hashed. Android P and later read apkContentsSigners,
     * and older versions use the deprecated signatures field. The result is null when there is no
     * signer or any lookup fails.
     */
    private fun getAppSignature(): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return null
                val signatures = signingInfo.apkContentsSigners
                if (signatures != null && signatures.isNotEmpty()) sha256(signatures[0].toByteArray()) else null
            } else {
                @Suppress("DEPRECATION")
                val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                if (signatures != null && signatures.isNotEmpty()) sha256(signatures[0].toByteArray()) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only the classes.dex entry of the installed APK at sourceDir is hashed, in one pass that
     * feeds both digests. The result is null if that entry is absent or reading fails.
     */
    private fun getDexChecksum(): Map<String, String>? {
        return try {
            val apkFile = context.applicationInfo.sourceDir
            val zip = ZipFile(apkFile)
            val entry = zip.getEntry("classes.dex")
            if (entry == null) {
                zip.close()
                return null
            }
            val md5 = MessageDigest.getInstance("MD5")
            val sha256 = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            zip.getInputStream(entry).use { input ->
                var read: Int
                // read returns -1 at end of stream, and each update uses only the read bytes of
                // the buffer, so stale data from an earlier chunk is never hashed.
                while (input.read(buffer).also { read = it } != -1) {
                    md5.update(buffer, 0, read)
                    sha256.update(buffer, 0, read)
                }
            }
            zip.close()
            mapOf("md5" to md5.digest().bytesToHex(), "sha256" to sha256.digest().bytesToHex())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The reply must be delivered on the main thread, so both paths post through a main-looper
     * Handler. getDexChecksum catches its own errors, so a failed read usually arrives as
     * success(null).
     */
    private fun runDexChecksum(result: MethodChannel.Result) {
        try {
            val data = getDexChecksum()
            Handler(Looper.getMainLooper()).post { result.success(data) }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
                result.error("DEX_CHECKSUM_ERROR", e.message, null)
            }
        }
    }

    /**
     * The result is true only when the installer name exactly matches one of the two listed
     * packages. A null installer, or a failed lookup on Android R and later, gives false.
     */
    private fun isInstalledFromPlayStore(): Boolean {
        return try {
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } catch (e: Exception) { null }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
            val validStores = listOf("com.android.vending", "com.google.android.packageinstaller")
            installer != null && validStores.contains(installer)
        } catch (e: Exception) {
            false
        }
    }

    private fun isDebuggableAPK(): Boolean {
        return try {
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * st_mode holds both the file-type bits and the permission bits, so the caller must mask it.
     * For example, a regular file with rw-r--r-- gives 0100644 (33188). A stat failure, such as a
     * missing file, gives null.
     */
    private fun getFilePermissions(path: String): Map<String, Int>? {
        return try {
            val stat = Os.stat(path)
            mapOf(
                "uid" to stat.st_uid,
                "mode" to stat.st_mode
            )
        } catch (e: ErrnoException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * There is no catch here, so a failure goes to the error reply in onMethodCall.
     */
    private fun getProcessInfo(): Map<String, Any> {
        return mapOf(
            "uid" to android.os.Process.myUid(),
            "pid" to android.os.Process.myPid(),
            "packageName" to context.packageName
        )
    }

    private fun sha256(data: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(data).bytesToHex()
    }

    /**
     * "%02x" renders each byte as two digits, with negative bytes shown unsigned: 10 becomes "0a"
     * and -1 becomes "ff". A 32-byte SHA-256 digest therefore yields 64 characters.
     */
    private fun ByteArray.bytesToHex(): String {
        return buildString {
            for (byte in this@bytesToHex) {
                append("%02x".format(byte))
            }
        }
    }
}
