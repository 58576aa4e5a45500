package app.tether.link

import app.tether.core.Message

/**
 * One link's events — the connection delivers; the service decides.
 * [admits] is checked when a Hello arrives: a connection that is not admitted is
 * answered with a reject record and closed.
 */
interface ConnectionListener {
    /**
     * The default admits every link. Returning false sends a reject record, followed by a close
     * about 300 ms later.
     */
    fun admits(c: Connection): Boolean = true
    fun onEstablished(c: Connection, newlyPaired: Boolean)
    fun onMessage(c: Connection, m: Message)
    fun onAudio(c: Connection, payload: ByteArray)
    fun onClosed(c: Connection)
}
