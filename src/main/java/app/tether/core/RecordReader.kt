package app.tether.core

/** Incremental record parser: feed arbitrary chunks, pull complete records. */
class RecordReader {
    private var buf = ByteArray(4096)
    private var start = 0
    private var end = 0

    val pendingBytes: Int get() = end - start

    fun append(data: ByteArray, off: Int = 0, len: Int = data.size) {
        // Compact in place first, and grow only when live plus new bytes exceed capacity, at least
        // doubling.
        if (end + len > buf.size) {
            val live = end - start
            val nb = if (live + len > buf.size) ByteArray(maxOf(buf.size * 2, live + len)) else buf
            System.arraycopy(buf, start, nb, 0, live)
            buf = nb; start = 0; end = live
        }
        System.arraycopy(data, off, buf, end, len)
        end += len
    }

    /** Next complete record, or null if more bytes are needed. */
    fun next(): Record? {
        if (end - start < 2) return null
        val len = ((buf[start].toInt() and 0xFF) shl 8) or (buf[start + 1].toInt() and 0xFF)
        // A valid record always carries its kind byte, so a length of zero is malformed.
        if (len == 0) throw FramingException("zero-length record")
        if (end - start < 2 + len) return null
        val kind = buf[start + 2].toInt() and 0xFF
        val body = buf.copyOfRange(start + 3, start + 2 + len)
        start += 2 + len
        // Rewind when the buffer is empty so later appends seldom need to compact.
        if (start == end) { start = 0; end = 0 }
        return Record(kind, body)
    }

    /** Convenience: every record currently parseable, in order. */
    fun drain(): List<Record> = generateSequence { next() }.toList()
}
