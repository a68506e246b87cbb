package com.daltenor.app.vpnproc

/**
 * Splits a top-level JSON array into the byte ranges of its elements without constructing
 * any `String`.
 *
 * The scanner tracks only what it must: JSON string boundaries (so structural characters
 * inside strings are ignored) and `{}`/`[]` nesting depth. It neither validates tokens nor
 * decodes values. Returns null on anything that is not a complete top-level array.
 */
internal object JsonArraySlicer {

    /**
     * Returns each element as an inclusive byte range with surrounding whitespace trimmed. For "[
     * 10 , [2] ]" the result is 2..3 and 7..9. An empty array gives an empty list.
     */
    fun elements(bytes: ByteArray): List<IntRange>? {
        var i = skipWhitespace(bytes, 0)
        if (i >= bytes.size || toByte('[') != bytes[i]) return null
        val slices = ArrayList<IntRange>()
        i = skipWhitespace(bytes, i + 1)
        if (i < bytes.size && toByte(']') == bytes[i]) {
            // Anything after the closing bracket other than whitespace rejects the whole input.
            return if (skipWhitespace(bytes, i + 1) == bytes.size) slices else null
        }
        while (i < bytes.size) {
            val start = i
            var depth = 0
            var inString = false
            var escaped = false
            var end = -1
            scan@ while (i < bytes.size) {
                // Bytes of multi-byte UTF-8 characters are negative and map to chars far outside
                // ASCII, so they never match a structural character and pass through untouched.
                val c = bytes[i].toInt().toChar()
                if (inString) {
                    when {
                        // The byte after a backslash is consumed here, so an escaped quote does
                        // not end the string.
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                } else when (c) {
                    '"' -> inString = true
                    '{', '[' -> depth += 1
                    '}' -> depth -= 1
                    ']' -> if (depth == 0) {
                        end = i
                        break@scan
                    } else {
                        depth -= 1
                    }
                    ',' -> if (depth == 0) {
                        end = i
                        break@scan
                    }
                }
                // Depth below zero means a closer with no opener inside this element.
                if (depth < 0) return null
                i += 1
            }
            // end < 0 means the input ran out before a comma or closing bracket. An open string
            // means an unterminated literal.
            if (end < 0 || inString) return null
            var trimmedEnd = end - 1
            while (trimmedEnd >= start && isWhitespace(bytes[trimmedEnd])) trimmedEnd -= 1
            // An element that is empty or all whitespace, as in "[1,,2]" or "[1,]", rejects the
            // input.
            if (trimmedEnd < start) return null
            slices.add(IntRange(start, trimmedEnd))
            if (bytes[end] == toByte(']')) {
                return if (skipWhitespace(bytes, end + 1) == bytes.size) slices else null
            }
            i = skipWhitespace(bytes, end + 1)
        }
        // Reached when the input ends right after a comma, e.g. "[1,".
        return null
    }

    private fun toByte(c: Char): Byte = c.code.toByte()

    private fun isWhitespace(b: Byte): Boolean =
        b == ' '.code.toByte() || b == '\n'.code.toByte() || b == '\r'.code.toByte() || b == '\t'.code.toByte()

    private fun skipWhitespace(bytes: ByteArray, from: Int): Int {
        var i = from
        while (i < bytes.size && isWhitespace(bytes[i])) i += 1
        return i
    }
}
