package app.tether.link

import app.tether.core.Message
import app.tether.core.Proto
import app.tether.core.SecureSession

/**
 * A stand-in device for loopback handover runs: seals and opens records over an
 * in-process [DebugReceiver.MemoryTransport] and records the call-state and audio
 * events it receives.
 */

class LoopbackHandoverFake(val name: String) {
    val pipe = DebugReceiver.MemoryTransport()
    lateinit var session: SecureSession
    val events = ArrayList<String>()
    var cid: String? = null

    /** Seal a message and deliver it to the peer. */
    fun send(m: Message) {
        pipe.toPeer(session.seal(Proto.CH_CONTROL, m.toJson()))
    }

    /** Receive records until [ms] elapses, recording call-state and audio events. */
    fun drain(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            // An empty pipe sleeps 20 ms and polls again until the deadline. session must be
            // assigned before drain() or send() is used.
            val r = pipe.next(0) ?: run { Thread.sleep(20); null } ?: continue
            val (ch, payload) = session.open(r)
            if (ch == Proto.CH_AUDIO) {
                // Consecutive audio records collapse into a single "audio" event.
                if (events.lastOrNull() != "audio") events.add("audio")
                continue
            }
            val m = Message.parse(payload)
            when (m.t) {
                "call.state" -> {
                    // cid holds the id from the most recent call.state.
                    cid = m.b.optString("cid")
                    events.add("state:" + m.b.optString("state") +
                        (if (m.b.optBoolean("elsewhere")) "@" + m.b.optString("where") else ""))
                }
                "audio.start", "audio.stop" -> events.add(m.t)
            }
        }
    }
}
