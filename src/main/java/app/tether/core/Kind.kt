/*
 * Four integer constants: three consecutive codes and SEALED at 0x10.
 */
package app.tether.core

/** Handshake frame kinds. */
object Kind {
    const val HELLO = 0x01
    const val HELLO_ACK = 0x02
    const val REJECT = 0x03
    const val SEALED = 0x10
}
