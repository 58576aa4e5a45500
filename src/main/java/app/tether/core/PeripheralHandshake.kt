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
        if (r.kind != 1) throw HandshakeException("expected HELLO")
        val h = try {
            Hello.parse(r.body)
        } catch (e: HandshakeException) {
            // A malformed HELLO gets a kind-3 reject record carrying the parse error's code,
            // default 1, instead of a throw.
            return Record(3, byteArrayOf((e.reject ?: 1).toByte()))
        }
        // Kept before the admission checks, so the HELLO is readable even when the peer is
        // rejected.
        hello = h
        val psk = if (h.mode == 0) {
            // Mode 0 admits only a known static key (reject code 2) and uses an empty psk.
            if (!isKnown(h.staticKey)) return Record(3, byteArrayOf(2))
            ByteArray(0)
        } else {
            // Any other mode needs a token for the static key (reject code 3); that token becomes
            // the psk.
            tokenFor(h.staticKey) ?: return Record(3, byteArrayOf(3))
        }
        val ack = Bytes.concat(byteArrayOf(1), P256.encode(ephemeral.public), nonce)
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
        return Record(2, ack)
    }

    /** Process the central's key confirmation; returns (session, finish record). */
    fun receiveFinish(r: Record): Pair<SecureSession, Record> {
        // Throws if no HELLO was accepted, including after a reject record.
        val s = session ?: throw HandshakeException("no hello")
        val k = keys!!
        val (ch, payload) = s.open(r)
        // The finish must arrive on channel 255 and carry the transcript hash; the reply echoes it
        // on the same channel.
        if (ch != 255 || !payload.contentEquals(k.th))
            throw HandshakeException("finish mismatch")
        return s to s.seal(255, k.th)
    }
}
