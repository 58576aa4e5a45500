/*
 * Fixed wire numbers for the handshake (message lengths, modes), the channel tags, and the byte
 * labels used for hashing and key derivation.
 */
package app.tether.core

/** Protocol constants. */
object Proto {
    const val VERSION = 1
    const val HELLO_LEN = 148
    const val HELLO_ACK_LEN = 82
    const val MODE_RESUME = 0
    const val MODE_PAIR = 1
    const val CH_CONTROL = 0
    const val CH_AUDIO = 1
    const val CH_FINISH = 255
    val TH_LABEL = "TETHER-HS-1".toByteArray()
    val HKDF_INFO = "tether/1 keys".toByteArray()
}
