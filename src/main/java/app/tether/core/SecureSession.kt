/*
 * Encrypts and decrypts records with AES-GCM, using a separate key for each direction, and each
 * direction keeps its own counter under its own lock. seal prepends the channel byte to the
 * payload and numbers records one after another. open accepts only the exact next counter, so
 * records must arrive in order with none dropped or repeated. The counter builds the nonce, is
 * bound in as additional data, and travels as the first eight body bytes.
 */
package app.tether.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Encrypted record codec: AES-GCM, counter nonces, per-direction keys. */
class SecureSession(sendKey: ByteArray, recvKey: ByteArray) {
    private val sendKey = SecretKeySpec(sendKey, "AES")
    private val recvKey = SecretKeySpec(recvKey, "AES")
    private val sendLock = Any()
    private val recvLock = Any()
    var sendCounter = 0L; private set
    var recvCounter = 0L; private set

    /** Seal one channel-tagged payload. Thread-safe counter. */
    fun seal(channel: Int, payload: ByteArray): Record = synchronized(sendLock) {
        // Caps a session at 2^32 sealed records, so no counter value repeats under one key.
        if (sendCounter >= 1L shl 32) throw SessionException("session exhausted")
        val ctr = sendCounter++
        sealWith(sendKey, ctr, byteArrayOf(channel.toByte()) + payload)
    }

    /** Open the next encrypted record; returns (channel, payload). */
    fun open(r: Record): Pair<Int, ByteArray> = synchronized(recvLock) {
        if (r.kind != Kind.SEALED) throw SessionException("not sealed")
        val b = r.body
        if (b.size < 8 + 1 + 16) throw SessionException("too short")
        val ctr = Bytes.readBe64(b, 0)
        if (ctr != recvCounter) throw SessionException("counter mismatch: expected $recvCounter got $ctr")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, recvKey, GCMParameterSpec(128, nonce(ctr)))
        c.updateAAD(aad(ctr))
        val plain = try {
            c.doFinal(b, 8, b.size - 8)
        } catch (e: Exception) {
            throw SessionException("auth failed")
        }
        // The counter advances only after authentication succeeds, so a rejected record does not
        // use up a counter value.
        recvCounter++
        plain[0].toInt() and 0xFF to plain.copyOfRange(1, plain.size)
    }

    companion object {
        fun nonce(ctr: Long) = ByteArray(4) + Bytes.be64(ctr)
        fun aad(ctr: Long) = byteArrayOf(Kind.SEALED.toByte()) + Bytes.be64(ctr)

        /** Pure sealing — no session state. */
        fun sealWith(key: SecretKeySpec, ctr: Long, plain: ByteArray): Record {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(ctr)))
            c.updateAAD(aad(ctr))
            return Record(Kind.SEALED, Bytes.be64(ctr) + c.doFinal(plain))
        }
    }
}
