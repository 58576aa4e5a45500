package app.tether.core

/**
 * Remembers the last completed pairing (token and central key) so that central
 * can still be admitted with the same token for [windowMs] afterwards.
 */
class PairingTokens(private val windowMs: Long, private val now: () -> Long = System::currentTimeMillis) {
    private var last: Triple<ByteArray, ByteArray, Long>? = null   // token, central key, expiry

    @Synchronized
    fun completed(token: ByteArray, centralKey: ByteArray) {
        // Only one pairing is kept; a new completion replaces the previous token, key and expiry.
        last = Triple(token, centralKey, now() + windowMs)
    }

    /**
     * The token to verify [centralKey] with: [open] if given, else the last pairing's
     * token when its central key matches and the window has not expired.
     */
    @Synchronized
    fun tokenFor(centralKey: ByteArray, open: ByteArray?): ByteArray? {
        // An open token wins for any key and ignores the remembered pairing.
        if (open != null) return open
        val l = last ?: return null
        // Expiry is exclusive: with windowMs 60000 and completion at t=1000, the token is returned
        // up to t=60999.
        if (l.second.contentEquals(centralKey) && now() < l.third) return l.first
        return null
    }
}
