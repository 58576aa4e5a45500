/*
 * Stateless helpers that convert bytes to and from lowercase hex, unpadded URL-safe Base64 and
 * big-endian longs, and join arrays end to end.
 */
package app.tether.core

import java.io.ByteArrayOutputStream
import java.util.Base64

object Bytes {
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Parses two hex digits per byte, so an odd final character is ignored.
     */
    fun unhex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun concat(vararg parts: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        for (p in parts) o.write(p)
        return o.toByteArray()
    }

    /**
     * Writes the most significant byte first, so 1L becomes seven zero bytes followed by 01.
     */
    fun be64(v: Long): ByteArray = ByteArray(8) { (v ushr (56 - 8 * it)).toByte() }

    fun readBe64(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        return v
    }

    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
