package app.tether.core

/** Plaintext handshake hello: version, mode, ephemeral key, nonce and static key (148 bytes). */
class Hello(val mode: Int, val ephemeral: ByteArray, val nonce: ByteArray, val staticKey: ByteArray) {
    /**
     * This is 148 bytes only when ephemeral, nonce and static key are 65, 16 and 65 bytes.
     */
    fun encoded(): ByteArray = Bytes.concat(byteArrayOf(1, mode.toByte()), ephemeral, nonce, staticKey)

    companion object {
        /** Parses and validates a peer hello. */
        fun parse(b: ByteArray): Hello {
            if (b.size != 148) throw HandshakeException("bad hello length")
            if (b[0].toInt() != 1) throw HandshakeException("bad version", 1)
            val mode = b[1].toInt()
            if (mode != 1 && mode != 0) throw HandshakeException("bad mode")
            // Layout: version 0, mode 1, ephemeral 2..66, nonce 67..82, static key 83..147.
            return Hello(mode, b.copyOfRange(2, 67), b.copyOfRange(67, 83), b.copyOfRange(83, 148))
        }
    }
}
