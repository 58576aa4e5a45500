package app.tether.core

/** A call-audio frame: codec + sequence number + payload. */
class AudioFrame(val codec: Int, val seq: Int, val payload: ByteArray) {
    /** Rebuilds the wire form. */
    fun encoded(): ByteArray =
        byteArrayOf(codec.toByte(), (seq ushr 8).toByte(), seq.toByte()) + payload

    companion object {
        const val OPUS = 0x01
        const val PCMU = 0x02

        /** null if the frame is truncated or of an unknown codec. */
        fun parse(b: ByteArray): AudioFrame? {
            if (b.size < 3) return null
            val c = b[0].toInt() and 0xFF
            if (c != OPUS && c != PCMU) return null
            // Sequence is 16-bit big-endian: bytes 0x01 0x02 give 258.
            val s = ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
            return AudioFrame(c, s, b.copyOfRange(3, b.size))
        }
    }
}
