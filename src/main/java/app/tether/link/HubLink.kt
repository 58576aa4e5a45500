package app.tether.link

import app.tether.core.Message
import app.tether.core.ext.ExtensionLink

// A connected peer as the extension runtime sees it. Outbound is gated: a
// message with `re` goes to any live peer; without one it only goes to the
// hub's current targets.
class HubLink(private val conn: Connection, private val hub: Hub) : ExtensionLink {
    override val peerName get() = conn.name
    override val peerKind get() = conn.kind
    override val transport get() = conn.transport.label
    /**
     * True only while audio runs and is aimed at this connection.
     */
    override val inCall get() = hub.audio.running && hub.audio.target == conn
    override val dry get() = hub.dry(conn)

    override fun send(m: Message): Boolean {
        if (!conn.isUp) return false
        // Replies skip the target check; unsolicited messages need this connection among the hub's
        // targets.
        if (m.re == null && conn !in hub.targets()) return false
        conn.send(m)
        return true
    }
}
