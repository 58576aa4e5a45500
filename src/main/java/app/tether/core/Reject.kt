/*
 * Numeric codes naming why a connection attempt is rejected.
 */
package app.tether.core

/** Reject codes. */
object Reject {
    const val BAD_VERSION = 1
    const val UNKNOWN_DEVICE = 2
    const val PAIRING_CLOSED = 3
    const val BUSY = 4
}
