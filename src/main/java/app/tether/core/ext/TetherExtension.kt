package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONObject

/**
 * A module that the Registry hands messages to. Implementations get an
 * [ExtensionSession] to send through.
 */
interface TetherExtension {
    /** Capability id. */
    val id: String

    /** Message versions this extension speaks. */
    val versions: List<Int> get() = listOf(1)

    /** Message types claimed; default is the id itself (request and response share the id). */
    val types: Set<String> get() = setOf(id)

    /**
     * Start and stop do nothing by default, so only extensions that use the host or need cleanup
     * override them.
     */
    fun start(host: ExtensionHost) {}
    fun stop() {}

    /** A link opened (up=true) or closed. */
    fun onLink(session: ExtensionSession, up: Boolean) {}

    /**
     * This is the only member without a default, so every extension must implement it.
     */
    fun onMessage(session: ExtensionSession, message: Message)

    /** Optional status snapshot. */
    fun status(): JSONObject? = null
}
