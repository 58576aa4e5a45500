package app.tether.adb

/**
 * Policy values for choosing how to connect to adbd.
 */
internal object ConnectOrder {
    /** The classic TCP adb port. */
    const val DEFAULT_LEGACY_PORT = 5555

    /** Wireless Debugging (adb over TLS) is available from API 30. */
    fun tlsSupported(sdk: Int): Boolean = sdk >= 30
}
