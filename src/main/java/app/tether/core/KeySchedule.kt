package app.tether.core

object KeySchedule {
    /** Transcript = SHA-256(TH-label ∥ hello ∥ ack). */
    fun transcript(hello: ByteArray, ack: ByteArray): ByteArray =
        P256.sha256(Proto.TH_LABEL, hello, ack)

    /** IKM = dh1 ∥ dh2 ∥ dh3 ∥ PSK; OKM = two 32-byte keys; salt = TH. */
    fun derive(dh1: ByteArray, dh2: ByteArray, dh3: ByteArray, psk: ByteArray, th: ByteArray): SessionKeys {
        // The concatenation order and PSK position must match on both sides, or the keys differ.
        val okm = P256.hkdf(th, Bytes.concat(dh1, dh2, dh3, psk), Proto.HKDF_INFO, 64)
        // Bytes 0..31 become the first key and 32..63 the second; th is carried along.
        return SessionKeys(th, okm.copyOfRange(0, 32), okm.copyOfRange(32, 64))
    }
}
