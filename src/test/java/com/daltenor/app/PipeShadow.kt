package com.daltenor.app

import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * The device's part Robolectric lacks: a real pipe. Robolectric's createPipe is a plain temp file,
 * so a reader can get ahead of the writer; here a named pipe (FIFO) stands in for pipe(2), whose
 * reader waits for the writer's bytes and ends when the writer closes.
 */
@Implements(ParcelFileDescriptor::class)
class PipeShadow : ShadowParcelFileDescriptor() {
    companion object {
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic @Implementation
        protected fun createPipe(): Array<ParcelFileDescriptor> {
            val dir = Files.createTempDirectory("pipe").toFile()
            val fifo = File(dir, "fifo")
            check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
            // The write end opens read-write, which does not wait for a reader; the read end then
            // finds a writer and does not wait either.
            val write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY)
            val read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
            fifo.delete()
            dir.delete()
            return arrayOf(read, write)
        }
    }
}
