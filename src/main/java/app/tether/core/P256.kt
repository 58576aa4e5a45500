package app.tether.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * NIST P-256 primitives: keypairs, X9.63 point encoding, ECDH, SHA-256 and HKDF-SHA256.
 *
 * Public keys travel as 65-byte uncompressed points (0x04 || x || y).
 */
object P256 {
    /**
     * Resolved once on first use and shared by decode and privateFromScalar.
     */
    val params: ECParameterSpec by lazy {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        p.getParameterSpec(ECParameterSpec::class.java)
    }

    /** A fresh P-256 keypair. */
    fun generate(): KeyPair {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        return g.generateKeyPair()
    }

    /** Uncompressed 65-byte X9.63 encoding of a public key. */
    fun encode(pub: PublicKey): ByteArray {
        val w = (pub as ECPublicKey).w
        return byteArrayOf(0x04) + fixed(w.affineX) + fixed(w.affineY)
    }

    /** Decode a 65-byte uncompressed X9.63 point to a [PublicKey]. */
    fun decode(x963: ByteArray): PublicKey {
        // Only the 65-byte uncompressed form (0x04, then 32-byte x and 32-byte y) is accepted;
        // compressed or other encodings are rejected.
        if (x963.size != 65 || x963[0] != 4.toByte()) throw HandshakeException("bad public key")
        // Signum 1 reads the bytes as unsigned, so a coordinate with its top bit set stays
        // positive.
        val x = BigInteger(1, x963.copyOfRange(1, 33))
        val y = BigInteger(1, x963.copyOfRange(33, 65))
        return try {
            // Provider failures are rethrown as HandshakeException so callers handle one exception
            // type.
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (e: Exception) { throw HandshakeException("bad public key: ${e.message}") }
    }

    /** Build a private key from a raw 32-byte scalar. */
    fun privateFromScalar(s: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, s), params))

    /**
     * Raw ECDH shared secret between [priv] and a peer's uncompressed public key.
     *
     * Android Keystore keys use the AndroidKeyStore provider; detected by class name
     * so plain JCA keys take the default path.
     */
    fun ecdh(priv: PrivateKey, peer: ByteArray): ByteArray {
        // Keystore keys are recognised only by a class name containing both "android" and
        // "keystore"; every other key uses the default provider.
        val keystore = priv.javaClass.name.let {
            it.contains("android", ignoreCase = true) && it.contains("keystore", ignoreCase = true)
        }
        val ka = if (keystore) KeyAgreement.getInstance("ECDH", "AndroidKeyStore")
                 else KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(decode(peer), true)
        return ka.generateSecret()
    }

    /** Left-pads or trims a coordinate to exactly 32 bytes. */
    private fun fixed(v: BigInteger): ByteArray {
        // toByteArray is two's complement: it adds a leading 0x00 when the top bit is set (33
        // bytes) and drops leading zeros, so a value below 2^248 gives 31 bytes.
        val b = v.toByteArray()
        if (b.size == 32) return b
        // Drops the sign byte, e.g. 33 bytes become the last 32.
        if (b.size > 32) return b.copyOfRange(b.size - 32, b.size)
        // Left-pads with zeros, e.g. 31 bytes get one leading 0x00.
        return ByteArray(32 - b.size) + b
    }

    /**
     * Parts are hashed back to back with no separators, so ("ab","c") and ("a","bc") give the same
     * digest.
     */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    /** HKDF-SHA256: extract with [salt], expand with [info] to [len] bytes. */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt becomes 32 zero bytes, HKDF's default of one hash length.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        // Each block is HMAC(prk, previous block, info, counter) with the counter from 1. Blocks
        // are 32 bytes, so len 42 runs two rounds (64 bytes).
        while (out.size() < len) {
            mac.update(t); mac.update(info); mac.update(i.toByte())
            t = mac.doFinal(); out.write(t); i++
        }
        // Trims the last block, e.g. 64 bytes down to 42.
        return out.toByteArray().copyOf(len)
    }
}
