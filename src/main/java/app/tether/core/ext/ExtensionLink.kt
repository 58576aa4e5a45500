package app.tether.core.ext

import app.tether.core.Message

/**
 * The Registry's view of an open link.
 */
interface ExtensionLink {
    /**
     * ExtensionSession reads these on every access, so they must stay current.
     */
    val peerName: String
    val peerKind: String
    val transport: String
    fun send(m: Message): Boolean

    /** Whether the peer is in a call. */
    val inCall: Boolean get() = false

    /** Whether the peer is in Dry mode. */
    val dry: Boolean get() = false
}
