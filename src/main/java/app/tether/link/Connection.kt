package app.tether.link

import android.os.SystemClock
import android.util.Log
import app.tether.audio.QueueDelay
import app.tether.core.FramingException
import app.tether.core.HandshakeException
import app.tether.core.Kind
import app.tether.core.Message
import app.tether.core.PeripheralHandshake
import app.tether.core.Proto
import app.tether.core.Record
import app.tether.core.RecordReader
import app.tether.core.Reject
import app.tether.core.SecureSession
import app.tether.core.SessionException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * One link: an authenticated, encrypted session over some [Transport].
 *
 * Byte stream in, [Message]s and audio out.  A queued writer thread drains the
 * outgoing records, the transport feeds `onBytes`, and events go to the listener.
 *
 * Lifecycle: handshake → established → steady state → close.
 * The first record decides resume-vs-pair, and only after Finish does anything flow.
 */
class Connection(
    val transport: Transport,
    private val keys: Keys,
    private val listener: ConnectionListener,
) {
    /**
     * How long this connection has been in an unfinished record (0 when no partial
     * record is pending).
     */
    fun stalledMs(now: Long = SystemClock.elapsedRealtime()): Long =
        if (partialSince != 0L) now - partialSince else 0L

    val isUp: Boolean get() = state == State.UP

    private val reader = RecordReader()
    @Volatile private var state = State.HELLO
    private var handshake: PeripheralHandshake? = null
    /** Elapsed-realtime of the last byte received. */
    @Volatile var lastRx = SystemClock.elapsedRealtime()
        private set
    /** Elapsed-realtime since when this connection has had an unfinished record
     *  (0 = clean backlog).  The stall clock starts at the first backlog byte. */
    @Volatile private var partialSince = 0L

    @Volatile var peerKey: ByteArray? = null
        private set
    /** When this link established (0 = never). */
    @Volatile private var upAt = 0L
    @Volatile var lastAction: Long = 0L
    @Volatile var wokeAt: Long = 0L
    @Volatile var session: SecureSession? = null
        private set

    /** Whether the current handshake is a first-time pairing, learned from Hello. */
    private var pairing = false

    /** The peer's self-description: kind, name and codecs.  Defaults are
     *  stand-ins until the peer tells us otherwise. */
    @Volatile var kind = "iphone"
    @Volatile var name = "iPhone"
    @Volatile var codecs: List<String> = listOf("pcmu")

    private class Item(val channel: Int, val payload: ByteArray, val audio: Boolean,
                       val raw: Record? = null,
                       // Queued-at clock: audio older than 60 ms is dropped
                       // instead of written.
                       val at: Long = SystemClock.elapsedRealtime(),
                       // Monotonic twin of `at`, used for the queue-delay sample.
                       val atNs: Long = System.nanoTime())
    // Two tiers: the priority queue (audio, urgent control, handshake records)
    // is drained before the regular one.
    private val queue = LinkedBlockingDeque<Item>()
    private val prio = LinkedBlockingDeque<Item>()

    /** Audio queue-delay and drop statistics. */
    val audioDelay = QueueDelay()

    /** Queue an audio frame at priority; with more than 25 items queued, the oldest
     *  queued audio frame is dropped first. */
    fun sendAudio(
        frame: ByteArray
    ) {
        if (state != State.UP) return
        // The check runs before the put, so it fires at 26 or more items. At most one frame is
        // dropped per call, and nothing is dropped if no audio is queued.
        if (prio.size > 25) {
            prio.firstOrNull { it.audio }?.let {
                if (prio.remove(it)) audioDelay.droppedOverflow()
            }
        }
        prio.put(Item(Proto.CH_AUDIO, frame, true))
    }

    /** Send a message envelope (non-audio channel of the session). */
    fun send(m: Message) {
        if (state != State.UP) return
        val body = m.toJson().also {
            // Oversized records are dropped here with a log line rather than sent.
            if (it.size > 65000) {
                Log.e("Tether", "dropped ${m.t}: over the record limit")
                return
            }
        }
        queue.put(Item(Proto.CH_CONTROL, body, false))
    }

    /**
     * A small control envelope at PRIORITY — ahead of bulk state chatter.  On a GATT
     * link with a backlog the default queue can hold it for seconds.
     */
    fun sendUrgent(m: Message) {
        if (state != State.UP) return
        val body = m.toJson().also {
            // Same guard as send().
            if (it.size > 65000) {
                Log.e("Tether", "dropped ${m.t}: over the record limit")
                return
            }
        }
        prio.put(Item(Proto.CH_CONTROL, body, false))
    }

    private var pendingStatic: ByteArray? = null  // held until Finish completes the link

    /** Starts the writer thread, the transport, and the handshake timeout. */
    fun start() {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            writerLoop()
        }, "link-tx").start()
        // This reason string is checked in close() to skip the wake request.
        transport.start({ b, n -> onBytes(b, n) }, { close("transport closed") })
        // Handshake timeout: don't leave a half-open link holding a slot.
        Thread({
            Thread.sleep(15_000)
            // This is a no-op if the link came up or closed within the 15 s.
            if (state != State.UP && state != State.CLOSED) close("handshake timeout")
        }, "hs-timeout").start()
    }

    private fun sendRaw(r: Record) { prio.put(Item(0, ByteArray(0), false, r)) }

    private fun writerLoop() {
        try {
            while (state != State.CLOSED) {
                // Both queues are tried without waiting, then only the priority queue is waited on
                // for up to 20 ms. A regular item that arrives during that wait can sit for up to
                // 20 ms, and the loop re-checks CLOSED at least every 20 ms.
                val item = prio.poll() ?: queue.poll() ?: prio.poll(20, TimeUnit.MILLISECONDS) ?: continue
                val raw = item.raw
                if (raw != null) {
                    // Raw handshake and reject records go out unsealed and skip the stale-audio
                    // check.
                    transport.write(raw.encoded())
                    continue
                }
                // Stale audio is dropped rather than sent late.
                if (item.audio && SystemClock.elapsedRealtime() - item.at > 60) {
                    audioDelay.droppedLate()
                    continue
                }
                // An item found without a session is discarded, not requeued.
                val s = session ?: continue
                transport.write(s.seal(item.channel, item.payload).encoded())
                // Nanoseconds to milliseconds: 2_500_000 ns is recorded as 2.5.
                if (item.audio) audioDelay.written((System.nanoTime() - item.atNs) / 1e6)
            }
        } catch (e: Exception) {
            close("write failed: ${e.message}")
        }
    }

    /** Transport delivers bytes; handshake first, then record-by-record. */
    @Synchronized private fun onBytes(b: ByteArray, n: Int) {
        if (state == State.CLOSED) return
        lastRx = SystemClock.elapsedRealtime()
        try {
            reader.append(b, 0, n)
            while (true) {
                val r = reader.next() ?: break
                handle(r)
                // handle() may have closed the link, for example on a peer restart, so the
                // remaining buffered records are left unread.
                if (state == State.CLOSED) return
            }
            // Stall clock: running while a record is in flight, cleared on a clean
            // backlog.
            partialSince = if (reader.pendingBytes != 0) partialSince.takeIf { it != 0L } ?: lastRx else 0L
        } catch (e: FramingException) {
            close("framing: ${e.message}")
        } catch (e: HandshakeException) {
            close("handshake: ${e.message}")
        } catch (e: SessionException) {
            close("session: ${e.message}")
        } catch (e: Exception) {
            Log.e("Tether", "link error", e)
            close("error: $e")
        }
    }

    private fun handle(r: Record) {
        when (state) {
            State.HELLO -> {
                if (r.kind != Kind.HELLO) throw HandshakeException("expected HELLO, got ${r.kind}")
                val hs = PeripheralHandshake(keys.staticPrivate)
                handshake = hs
                // A connection the listener does not admit gets a reject record.
                val reply = if (!listener.admits(this)) {
                    Record(Kind.REJECT, byteArrayOf(Reject.BUSY.toByte()))
                } else {
                    hs.receiveHello(r,
                        { keys.isKnown(it) },
                        { keys.tokenFor(it) })
                }
                sendRaw(reply)
                if (reply.kind == Kind.REJECT) {
                    Log.i("Tether", "rejected hello: reason ${reply.body[0]}")
                    // The close is delayed so the reject record can be written first. Until then,
                    // state FINISH with no handshake makes any further record throw.
                    Thread { Thread.sleep(300); close("rejected") }.start()  // let it land
                    state = State.FINISH; handshake = null; return
                }
                pairing = hs.hello!!.mode == Proto.MODE_PAIR
                pendingStatic = hs.hello!!.staticKey
                state = State.FINISH
            }
            State.FINISH -> {
                val hs = handshake ?: throw HandshakeException("rejected peer kept talking")
                val (sess, finish) = hs.receiveFinish(r)
                if (pairing && transport.label == "memory") {
                    // An in-process self-connect is never a real pair: close the
                    // pairing window instead of storing it.
                    keys.closePairing()
                } else if (pairing) {
                    val st = pendingStatic!!
                    // An unknown key is stored under the default name.
                    val name = keys.central(st)?.name ?: "New device"
                    keys.addCentral(st, name); keys.completePairing(st)
                    Log.i("Tether", "paired with new central (${keys.centrals().size} paired)")
                }
                // Finish is queued on the priority queue before the state becomes UP. Sealed items
                // can only be queued once UP, so Finish is written ahead of them.
                session = sess; peerKey = pendingStatic
                sendRaw(finish)
                state = State.UP
                upAt = SystemClock.elapsedRealtime()
                Log.i("Tether", "link up via ${transport.label} (${if (pairing) "pair" else "resume"})")
                listener.onEstablished(this, pairing)
            }
            State.UP -> {
                if (r.kind == Kind.HELLO && transport is GattTransport) {
                    // A new Hello on this wire: the peer started a new session, so
                    // ours is dead.  Close it and hand the Hello to the transport.
                    // close() runs first, so onClosed for this link fires before the Hello is
                    // handed back.
                    close("peer started a new session")
                    transport.peerRestarted(r.encoded())
                    return
                }
                // session is always set before the state becomes UP.
                val sess = session!!
                val (ch, payload) = sess.open(r)
                when (ch) {
                    Proto.CH_CONTROL -> listener.onMessage(this, Message.parse(payload))
                    Proto.CH_AUDIO -> listener.onAudio(this, payload)
                    else -> Log.w("Tether", "unknown channel $ch")
                }
            }
            State.CLOSED -> {}
        }
    }

    fun close(reason: String) {
        synchronized(this) {
            // close() is idempotent; only the first caller logs and notifies.
            if (state == State.CLOSED) return
            val wasUp = state == State.UP
            state = State.CLOSED
            Log.i("Tether", "link closed (${transport.label}): $reason")
            // Example: upAt 10_000 and now 75_500 gives " after 65 s".
            val life = if (upAt > 0) " after ${(SystemClock.elapsedRealtime() - upAt)/1000} s" else ""
            LinkLog.add("link down (${name}, ${transport.label})$life: $reason")
            // Never established: no listener callback, just drop the transport.
            if (!wasUp) { transport.close(); return }
        }
        // Unless the transport itself went away or the link is in-process, ask the
        // peripheral to wake the peer so it reconnects.
        if (reason != "transport closed" && transport.label != "memory")
            transport.address?.let { LinkService.running?.peripheral?.wake(it) }
        transport.close()
        // This is reached only for an established link, and it runs outside the lock.
        listener.onClosed(this)
    }

    private enum class State { HELLO, FINISH, UP, CLOSED }

    companion object { const val TAG = "Tether" }
}
