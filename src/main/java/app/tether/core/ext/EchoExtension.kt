/*
 * Pings a peer and measures round-trip time and clock offset. ping sends a request carrying the
 * local clock reading. The peer's onMessage echoes it back with its own receive time and
 * transport. The reply path turns that into a Result, stores it in last, then notifies onResult.
 */
package app.tether.core.ext

import app.tether.core.Ext
import app.tether.core.Message
import org.json.JSONObject

class EchoExtension(
    private val clock: () -> Long = { System.currentTimeMillis() },
) : TetherExtension {
    override val id = Ext.ECHO

    /** Most recent result of a ping reply or error. */
    @Volatile
    var last: Result? = null
        private set

    @Volatile
    var onResult: ((Result) -> Unit)? = null

    fun ping(session: ExtensionSession, data: String? = null): Int? {
        val b = JSONObject().put("ts", clock())
        data?.let { b.put("data", it) }
        return session.request(id, b)
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        val b = message.b
        if (message.re != null) {
            val r = if (message.t == "error") {
                // Error replies get rttMs -1, and their error text comes from code, falling back
                // to msg.
                Result(session.peerName, -1, 0, "", 0, b.optString("code", b.optString("msg")))
            } else {
                val now = clock()
                // A reply missing ts defaults to now, giving rtt 0.
                val ts = b.optLong("ts", now)
                // With ts 1000 and now 1080, rtt is 80; a backward clock step is clamped to 0.
                val rtt = (now - ts).coerceAtLeast(0)
                // Offset compares the peer's receive time with the midpoint: at 1100, ts 1000, rtt
                // 80 gives 1100 - 1040 = 60.
                Result(
                    peer = session.peerName,
                    rttMs = rtt,
                    offsetMs = b.optLong("at", now) - (ts + rtt / 2),
                    via = b.optString("via"),
                    bytes = b.optString("data").toByteArray().size,
                )
            }
            last = r
            onResult?.invoke(r)
            return
        }
        if (message.id == null) return // no id: nothing to answer
        // Echo the sender's timestamp back with our receive time and transport.
        session.reply(
            message,
            JSONObject()
                .put("ts", b.optLong("ts"))
                .put("at", clock())
                .put("via", session.transport)
                .also { j -> if (b.has("data")) j.put("data", b.optString("data")) },
        )
    }

    data class Result(
        val peer: String,
        val rttMs: Long,
        val offsetMs: Long,
        val via: String,
        val bytes: Int,
        val error: String? = null,
    )
}
