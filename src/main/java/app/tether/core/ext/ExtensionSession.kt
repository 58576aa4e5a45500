package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONObject

/** What an extension gets: send helpers and peer info. */
class ExtensionSession internal constructor(
    private val registry: ExtensionRegistry,
    val extension: TetherExtension,
    val link: ExtensionLink,
) {
    /**
     * Read through to the link on each call, never cached.
     */
    val peerName get() = link.peerName
    val peerKind get() = link.peerKind
    val transport get() = link.transport

    /** Negotiated version on this link, or null. */
    val version: Int? get() = registry.version(extension, link)

    val dry get() = link.dry

    /** Sends a message without an id. Returns false if it was not sent. */
    fun send(t: String, b: JSONObject = JSONObject()): Boolean =
        registry.out(this, t, b, request = false, re = null) != null

    /** Sends a message with an id. Returns the id, or null if it was not sent. */
    fun request(t: String, b: JSONObject = JSONObject()): Int? =
        registry.out(this, t, b, request = true, re = null)

    /** Replies to an inbound message; false if it has no id. */
    fun reply(to: Message, b: JSONObject, t: String = to.t): Boolean {
        val id = to.id ?: return false
        // A reply takes no new id; it carries the inbound id as re. Inbound messages
        // without an id are never sent a reply.
        return registry.out(this, t, b, request = false, re = id) != null
    }

    /**
     * Compares by identity of the extension and the link, so separate session objects over the
     * same pair are equal. hashCode uses identity hashes to match.
     */
    override fun equals(other: Any?) =
        other is ExtensionSession && other.extension === extension && other.link === link

    override fun hashCode() = System.identityHashCode(extension) * 31 + System.identityHashCode(link)
}
