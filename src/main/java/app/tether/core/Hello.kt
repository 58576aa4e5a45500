package app.tether.core

/** Plaintext handshake hello: version, mode, ephemeral key, nonce and static key (148 bytes). */
class Hello(val mode: Int, val ephemeral: ByteArray, val nonce: ByteArray, val staticKey: ByteArray) {
    /**
     * This is 148 bytes only when ephemeral, nonce and static key are 65, 16 and 65 bytes.
     */
    fun encoded(): ByteArray = Bytes.concat(byteArrayOf(Proto.VERSION.toByte(), mode.toByte()), ephemeral, nonce, staticKey)

    companion object {
        /** Parses and validates a peer hello. */
        fun parse(b: ByteArray): Hello {
            if (b.size != Proto.HELLO_LEN) throw HandshakeException("bad hello length")
            if (b[0].toInt() != Proto.VERSION) throw HandshakeException("bad version", Reject.BAD_VERSION)
            val mode = b[1].toInt()
            if (mode != Proto.MODE_PAIR && mode != Proto.MODE_RESUME) throw HandshakeException("bad mode")
            // Layout: version 0, mode 1, ephemeral 2..66, nonce 67..82, static key 83..147.
            return Hello(mode, b.copyOfRange(2, 67), b.copyOfRange(67, 83), b.copyOfRange(83, 148))
        }
    }
}
