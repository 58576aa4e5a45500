package app.tether.core

import java.security.KeyPair
import java.security.PrivateKey
import java.security.SecureRandom
import kotlin.Pair

/**
 * Peripheral side of the handshake: answers a HELLO with an ACK, then verifies
 * the central's finish, yielding the session keys. Operates on framed [Record]s.
 */
class PeripheralHandshake(
    private val staticKey: PrivateKey,
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
) {
    var hello: Hello? = null
        private set
    var keys: SessionKeys? = null
        private set
    private var session: SecureSession? = null

    /** Process a HELLO, returning the ACK record. Admits a known key or by token. */
    fun receiveHello(r: Record, paired: ByteArray?, token: ByteArray?): Record =
        receiveHello(r, { k -> paired != null && paired.contentEquals(k) }, token)

    /** Process a HELLO with an [isKnown] membership test. */
    fun receiveHello(r: Record, isKnown: (ByteArray) -> Boolean, token: ByteArray?): Record =
        receiveHello(r, isKnown) { _ -> token }

    /**
     * Process a HELLO with a per-key [tokenFor]: a token-mode peer is admitted only
     * when its static key maps to a token.
     */
    fun receiveHello(r: Record, isKnown: (ByteArray) -> Boolean, tokenFor: (ByteArray) -> ByteArray?): Record {
        if (r.kind != Kind.HELLO) throw HandshakeException("expected HELLO")
        val h = try {
            Hello.parse(r.body)
        } catch (e: HandshakeException) {
            // A malformed HELLO gets a reject record carrying the parse error's code,
            // default BAD_VERSION, instead of a throw.
            return Record(Kind.REJECT, byteArrayOf((e.reject ?: Reject.BAD_VERSION).toByte()))
        }
        // Kept before the admission checks, so the HELLO is readable even when the peer is
        // rejected.
        hello = h
        val psk = if (h.mode == Proto.MODE_RESUME) {
            // Resume admits only a known static key (else UNKNOWN_DEVICE) and uses an empty psk.
            if (!isKnown(h.staticKey)) return Record(Kind.REJECT, byteArrayOf(Reject.UNKNOWN_DEVICE.toByte()))
            ByteArray(0)
        } else {
            // Any other mode needs a token for the static key (else PAIRING_CLOSED); that token
            // becomes the psk.
            tokenFor(h.staticKey) ?: return Record(Kind.REJECT, byteArrayOf(Reject.PAIRING_CLOSED.toByte()))
        }
        val ack = Bytes.concat(byteArrayOf(Proto.VERSION.toByte()), P256.encode(ephemeral.public), nonce)
        // ephemeral-ephemeral, static-ephemeral, then ephemeral-static; derive must get them in
        // this order.
        val dh1 = P256.ecdh(ephemeral.private, h.ephemeral)
        val dh2 = P256.ecdh(staticKey, h.ephemeral)
        val dh3 = P256.ecdh(ephemeral.private, h.staticKey)
        // The transcript binds the raw HELLO body and the ACK body.
        val th = KeySchedule.transcript(r.body, ack)
        val k = KeySchedule.derive(dh1, dh2, dh3, psk, th)
        keys = k
        session = SecureSession(k.p2c, k.c2p)
        return Record(Kind.HELLO_ACK, ack)
    }

    /** Process the central's key confirmation; returns (session, finish record). */
    fun receiveFinish(r: Record): Pair<SecureSession, Record> {
        // Throws if no HELLO was accepted, including after a reject record.
        val s = session ?: throw HandshakeException("no hello")
        val k = keys!!
        val (ch, payload) = s.open(r)
        // The finish must arrive on the finish channel and carry the transcript hash; the reply
        // echoes it on the same channel.
        if (ch != Proto.CH_FINISH || !payload.contentEquals(k.th))
            throw HandshakeException("finish mismatch")
        return s to s.seal(Proto.CH_FINISH, k.th)
    }
}
