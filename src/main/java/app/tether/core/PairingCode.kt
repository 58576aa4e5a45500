/*
 * Writes a pairing code as a prefix followed by three URL-safe base64 fields joined by dots, and
 * reads one back. Parsing returns null when the prefix, field count, key shape or token length is
 * wrong, or when decoding throws IllegalArgumentException.
 */
package app.tether.core

import kotlin.text.Charsets

/**
 * Pairing carrier as a copy-paste text code. Fields:
 *   tether1:<b64url(pkey)>.<b64url(token)>.<b64url(labelUTF8)>
 */
data class PairingCode(val peripheralKey: ByteArray, val token: ByteArray, val deviceName: String) {
    fun encode(): String =
        PREFIX + Bytes.b64url(peripheralKey) + "." + Bytes.b64url(token) +
            "." + Bytes.b64url(deviceName.toByteArray(Charsets.UTF_8))

    companion object {
        const val PREFIX = "tether1:"
        fun parse(s: String): PairingCode? {
            val t = s.trim()
            if (!t.startsWith(PREFIX)) return null
            // Because the device name is base64-encoded, its dots cannot add fields. For example,
            // "tether1:a.b" splits into two parts and returns null.
            val parts = t.removePrefix(PREFIX).split(".")
            if (parts.size != 3) return null
            return try {
                val k = Bytes.unb64url(parts[0]); val tok = Bytes.unb64url(parts[1])
                // The key must be the 65-byte uncompressed point that P256.decode accepts, and the
                // token must be exactly 16 bytes.
                if (k.size != 65 || k[0] != 0x04.toByte() || tok.size != 16) return null
                PairingCode(k, tok, String(Bytes.unb64url(parts[2]), Charsets.UTF_8))
            } catch (e: IllegalArgumentException) { null }
        }
    }
}
