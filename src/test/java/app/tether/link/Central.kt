package app.tether.link

import app.tether.PolTellApp
import app.tether.core.CentralHandshake
import app.tether.core.HandshakeException
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.Record
import app.tether.core.SecureSession
import android.os.Looper
import java.security.KeyPair
import org.robolectric.Shadows.shadowOf

/** The central's end of a carrier: records to the phone, and the phone's records back. */
interface Carrier {
    fun toPeer(r: Record)
    fun next(timeoutSec: Long): Record?
}

/** A central over DebugReceiver's MemoryTransport, or over [carrier], for driving the real Hub. */
class Central(private val app: PolTellApp, dry: Boolean = true, val keyPair: KeyPair = P256.generate(),
              private val carrier: Carrier? = null) {
    val pipe = DebugReceiver.MemoryTransport()
    /** What the hub sees: the memory pipe itself, or a wet wire over it; a carrier brings its own. */
    val transport: Transport = if (dry) pipe else Wire(pipe)
    private val end: Carrier = carrier ?: object : Carrier {
        override fun toPeer(r: Record) = pipe.toPeer(r)
        override fun next(timeoutSec: Long) = pipe.next(timeoutSec)
    }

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
        if (carrier == null) app.hub.onTransport(transport)
        end.toPeer(hs.hello())
        return try {
            val (s, fin) = hs.receive(end.next(5)!!)
            end.toPeer(fin)
            hs.verifyFinish(s, end.next(5)!!)
            session = s
            null
        } catch (e: HandshakeException) { e.reject }
    }

    fun send(m: Message) = end.toPeer(session.seal(0, m.toJson()))

    /** The next message, audio frames kept aside; null on a time-out. */
    fun next(timeoutSec: Long = 5): Message? {
        val until = System.currentTimeMillis() + timeoutSec * 1000
        while (true) {
            // The phone's main thread runs meanwhile, as it would on the phone.
            val r = end.next(0) ?: if (System.currentTimeMillis() > until) return null else {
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
    fun conn(): Connection = app.hub.conns.first { it.peerKey.contentEquals(key) }
}
