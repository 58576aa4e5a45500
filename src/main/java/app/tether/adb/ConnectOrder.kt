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

/**
 * Tries the connection lanes in order and returns the one that connected ("tls" or "legacy"),
 * or null if none did.
 */
internal fun connectInOrder(
    e: AdbEndpoints,
    tlsSupported: Boolean,
    legacyEnabled: Boolean,
    legacyPort: Int,
    log: (String) -> Unit = {},
): String? {
    // Wireless Debugging first, when the system supports it.
    if (tlsSupported) {
        // A TLS exception is logged and falls through to the legacy lane instead of propagating.
        try {
            if (e.connectTls()) return "tls"
        } catch (t: Throwable) {
            log("wireless debugging connect failed: ${t.message}")
        }
    }
    // Then the legacy TCP port, if enabled.
    try {
        // When legacy is disabled, connectLegacy is never called.
        if (legacyEnabled && e.connectLegacy(legacyPort)) return "legacy"
    } catch (t: Throwable) {
        log("TCP adb connect failed: ${t.message}")
    }
    return null
}
