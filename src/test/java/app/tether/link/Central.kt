package app.tether.link

import app.tether.PolTellApp
import app.tether.core.CentralHandshake
import app.tether.core.HandshakeException
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.SecureSession
import android.os.Looper
import java.security.KeyPair
import org.robolectric.Shadows.shadowOf

/** A central over DebugReceiver's MemoryTransport, for driving the real Hub. */
class Central(private val app: PolTellApp, dry: Boolean = true, val keyPair: KeyPair = P256.generate()) {
    val pipe = DebugReceiver.MemoryTransport()
    /** What the hub sees: the memory pipe itself, or a wet wire over it. */
    val transport: Transport = if (dry) pipe else Wire(pipe)

    private class Wire(inner: Transport) : Transport by inner {
        override val label = "wire"
        override val dry = false
    }

    lateinit var session: SecureSession
    val audio = ArrayList<ByteArray>()

    val key: ByteArray get() = P256.encode(keyPair.public)

    /** Pairs with [token] (a pairing code's), or resumes with null; returns the reject code, or null once up. */
    fun connect(token: ByteArray?): Int? {
        val hs = CentralHandshake(keyPair, app.keys.staticPublic, token)
        app.hub.onTransport(transport)
        pipe.toPeer(hs.hello())
        return try {
            val (s, fin) = hs.receive(pipe.next()!!)
            pipe.toPeer(fin)
            hs.verifyFinish(s, pipe.next()!!)
            session = s
            null
        } catch (e: HandshakeException) { e.reject }
    }

    fun send(m: Message) = pipe.toPeer(session.seal(0, m.toJson()))

    /** The next message, audio frames kept aside; null on a time-out. */
    fun next(timeoutSec: Long = 5): Message? {
        val until = System.currentTimeMillis() + timeoutSec * 1000
        while (true) {
            // The phone's main thread runs meanwhile, as it would on the phone.
            val r = pipe.next(0) ?: if (System.currentTimeMillis() > until) return null else {
                if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
                continue
            }
            val (ch, p) = session.open(r)
            if (ch == 0) return Message.parse(p) else audio.add(p)
        }
    }

    /** The next message of type [t], skipping others. */
    fun await(t: String, timeoutSec: Long = 5): Message? {
        while (true) { val m = next(timeoutSec) ?: return null; if (m.t == t) return m }
    }

    /** The link the hub runs for this central. */
    fun conn(): Connection = app.hub.conns.first { it.transport === transport }
}
