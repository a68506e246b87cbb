package com.daltenor.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The device's part Robolectric lacks: a TUN. establish() hands out a descriptor whose detachFd gives
 * the engine a real file descriptor of its own (a temp file stands in for the TUN device). The
 * String forms of addAddress/addRoute/addDnsServer parse with Android's
 * InetAddress.parseNumericAddress, which the JVM lacks; they go to the InetAddress forms.
 */
@Implements(VpnService.Builder::class)
class TunShadow {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        established++
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        val raw = RandomAccessFile(tun, "rw").also { keptOpen += it }
        // The number the kernel gave this file; Robolectric's detachFd cannot produce one.
        val fd = File("/proc/self/fd").listFiles()!!.first {
            runCatching { Files.readSymbolicLink(it.toPath()).toString() == tun.path }.getOrDefault(false)
        }.name.toInt()
        return object : ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            /** Hands the number over for good, as detachFd does: the engine closes it. */
            override fun detachFd(): Int = fd
        }
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    companion object {
        @JvmStatic var established = 0
        /** Never closed from Java, so the number handed to the engine is closed only by it. */
        private val keptOpen = mutableListOf<RandomAccessFile>()
    }
}
