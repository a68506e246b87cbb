package com.daltenor.app.corehost

import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Bounded payload pipe.
 *
 * This object is the bound + integrity check for a payload stream:
 *
 *   - the whole payload is **hard-capped** at [MAX_BYTES] (16 MiB) — a stream that advertises a larger
 *     length, or tries to send more than was announced, is rejected, never buffered;
 *   - the SHA-256 of what actually arrived **is recomputed** and compared to the announced checksum —
 *     a corrupted frame fails closed.
 */
internal object PayloadPipe {

    /** The hard cap for a single payload. */
    const val MAX_BYTES: Int = 16 * 1024 * 1024

    /** Outcome of reading + validating one payload stream. */
    sealed class ReadResult {
        /** The payload arrived whole, under the cap, with a matching checksum. */
        class Ok(val bytes: ByteArray) : ReadResult()

        /** Rejected; [code] + [reason] describe why. */
        class Failed(val code: CoreHostProtocol.Code, val reason: String) : ReadResult()
    }

    /**
     * Read exactly [length] bytes from [input] and verify against the announced [checksumHex].
     *
     * Bounded-read order, all fail-closed:
     *  - a negative [length] or one past [maxBytes] is rejected **before** any byte is read;
     *  - a missing [checksumHex] is rejected before any byte is read;
     *  - the stream must deliver **exactly** [length] bytes and then end — a short stream is "truncated"
     *    and trailing bytes past [length] are rejected as "longer than announced";
     *  - the SHA-256 of the bytes received must equal [checksumHex] (case-insensitive).
     *
     * Owns and closes [input] on every path (success or failure).
     */
    fun read(
        input: InputStream,
        length: Int,
        checksumHex: String?,
        maxBytes: Int = MAX_BYTES,
    ): ReadResult = input.use { stream ->
        if (length < 0) {
            // return@read still leaves the use block, so input is closed on this early exit too.
            return@read ReadResult.Failed(CoreHostProtocol.Code.INVALID_ARGUMENT, "negative payload length")
        }
        if (length > maxBytes) {
            return@read ReadResult.Failed(
                CoreHostProtocol.Code.PAYLOAD_TOO_LARGE,
                "payload of $length bytes exceeds the $maxBytes byte cap",
            )
        }
        if (checksumHex.isNullOrEmpty()) {
            return@read ReadResult.Failed(CoreHostProtocol.Code.INVALID_ARGUMENT, "payload checksum missing")
        }
        // The allocation is bounded: length is already within 0..maxBytes, so at most 16,777,216
        // bytes with the default cap.
        val buffer = ByteArray(length)
        var filled = 0
        // read may return fewer bytes than requested, so loop until the buffer is full or the
        // stream ends. A zero length skips the loop and hashes an empty array.
        while (filled < length) {
            val n = stream.read(buffer, filled, length - filled)
            // -1 means end of stream; the shortfall is reported just below as truncation.
            if (n < 0) break
            filled += n
        }
        if (filled < length) {
            return@read ReadResult.Failed(
                CoreHostProtocol.Code.INVALID_ARGUMENT,
                "payload truncated at $filled of $length bytes",
            )
        }
        // The stream must now be at EOF — trailing bytes past the announced length are refused.
        if (stream.read() >= 0) {
            return@read ReadResult.Failed(
                CoreHostProtocol.Code.INVALID_ARGUMENT,
                "payload longer than the announced $length bytes",
            )
        }
        // sha256Hex yields lowercase, so the case-insensitive compare also accepts an uppercase
        // announced checksum.
        if (!sha256Hex(buffer).equals(checksumHex, ignoreCase = true)) {
            return@read ReadResult.Failed(CoreHostProtocol.Code.INVALID_ARGUMENT, "payload checksum mismatch")
        }
        ReadResult.Ok(buffer)
    }

    /** Lowercase-hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Byte is signed, so mask to 0..255 first; for example byte -1 becomes 255, which is
            // written as "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /** Whether [bytes] exceeds [maxBytes]. */
    fun tooLarge(bytes: ByteArray, maxBytes: Int = MAX_BYTES): Boolean = bytes.size > maxBytes

    /** Write [bytes] to [output] and close it — the producing side's counterpart of [read]. */
    fun write(output: OutputStream, bytes: ByteArray) {
        // use closes output even when write or flush throws.
        output.use {
            it.write(bytes)
            it.flush()
        }
    }

    /** Puts the length and SHA-256 of [bytes] into [into] and returns it. */
    fun describe(bytes: ByteArray, into: JSONObject): JSONObject =
        into.put(CoreHostProtocol.KEY_PAYLOAD_LEN, bytes.size)
            .put(CoreHostProtocol.KEY_PAYLOAD_SHA256, sha256Hex(bytes))

    private val HEX = "0123456789abcdef".toCharArray()
}
