package app.tether.core

import java.security.KeyPair
import java.security.SecureRandom

/**
 * Central side of the handshake: sends the hello, derives the session keys from the peer's ack,
 * and checks the peer's finish.
 */
class CentralHandshake(
    private val staticKey: KeyPair,
    private val peerStatic: ByteArray,
    private val token: ByteArray?,
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
) {
    lateinit var helloBody: ByteArray
        private set
    var keys: SessionKeys? = null
        private set

    fun hello(): Record {
        val mode = if (token == null) Proto.MODE_RESUME else Proto.MODE_PAIR
        val eph = P256.encode(ephemeral.`public`)
        val staticPub = P256.encode(staticKey.`public`)
        // Stored because the transcript in receive hashes these exact bytes, so hello must come
        // first.
        helloBody = Hello(mode, eph, nonce, staticPub).encoded()
        return Record(Kind.HELLO, helloBody)
    }

    /** Feeds the peer's ack or rejection; returns the SecureSession and the finish record. */
    fun receive(r: Record): Pair<SecureSession, Record> {
        if (r.kind == Kind.REJECT) {
            throw HandshakeException("rejected", r.body.firstOrNull()?.toInt())
        }
        // An ack is exactly 82 bytes; bytes 1..65 carry the peer's encoded ephemeral key.
        if (r.kind != Kind.HELLO_ACK || r.body.size != Proto.HELLO_ACK_LEN) {
            throw HandshakeException("bad ack")
        }
        val selfEph = r.body.copyOfRange(1, 66)
        val ee = P256.ecdh(ephemeral.`private`, selfEph)
        // es = our ephemeral <-> peer's static; se = our static <-> peer's ephemeral.
        val es = P256.ecdh(ephemeral.`private`, peerStatic)
        val se = P256.ecdh(staticKey.`private`, selfEph)
        val th = KeySchedule.transcript(helloBody, r.body)
        val k = KeySchedule.derive(ee, es, se, token ?: ByteArray(0), th)
        keys = k
        val s = SecureSession(k.c2p, k.p2c)
        // Sealing the transcript on the finish channel lets the peer confirm both sides derived the
        // same keys.
        return s to s.seal(Proto.CH_FINISH, th)
    }

    fun verifyFinish(
        s: SecureSession,
        r: Record,
    ) {
        val (ch, p) = s.open(r)
        // Needs receive to have run first; keys is null before that.
        if (ch != Proto.CH_FINISH || !p.contentEquals(keys!!.th)) {
            throw HandshakeException("finish mismatch")
        }
    }
}
