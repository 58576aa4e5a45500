package app.tether.link

import java.io.IOException

/**
 * The link, as distinct from the conversation on it: a carrier of the
 * protocol's bytes.
 */
interface Transport {
    val address: String?
    /** A human-readable name for the link. */
    val label: String
    fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit)
    /**
     * May block; it throws on I/O failure or interruption.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun write(bytes: ByteArray)
    fun close()
    /** Whether this carrier is dry; false unless overridden. */
    val dry: Boolean
        get() = false
}
