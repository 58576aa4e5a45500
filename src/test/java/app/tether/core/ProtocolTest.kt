package app.tether.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    @Test
    fun recordsSurviveAnyChunking() {
        val a = Record(1, byteArrayOf(1, 2, 3)); val b = Record(16, ByteArray(5000) { it.toByte() })
        val wire = a.encoded() + b.encoded()
        val r = RecordReader()
        val got = ArrayList<Record>()
        for (chunk in wire.toList().chunked(7)) { r.append(chunk.toByteArray()); got += r.drain() }
        assertEquals(listOf(a, b), got)
        assertEquals(0, r.pendingBytes)
        r.append(byteArrayOf(0, 0))
        assertThrows(FramingException::class.java) { r.next() }
    }

    private fun shake(mode1Token: ByteArray?, known: Boolean, tokenFor: ByteArray?, hello: Record? = null): Pair<Record, CentralHandshake> {
        val peripheral = P256.generate()
        val central = P256.generate()
        val c = CentralHandshake(central, P256.encode(peripheral.public), mode1Token)
        val p = PeripheralHandshake(peripheral.private)
        val ack = p.receiveHello(hello ?: c.hello(), { known }, { tokenFor })
        if (ack.kind != 2) return ack to c
        val (cs, fin) = c.receive(ack)
        val (ps, pfin) = p.receiveFinish(fin)
        c.verifyFinish(cs, pfin)
        assertArrayEquals(byteArrayOf(9), ps.open(cs.seal(0, byteArrayOf(9))).second)
        return ack to c
    }

    @Test
    fun handshakeAdmitsByTokenOrKnownKeyAndRejectsWithCodes() {
        val tok = ByteArray(16) { 1 }
        assertEquals(2, shake(tok, known = false, tokenFor = tok).first.kind)
        assertEquals(2, shake(null, known = true, tokenFor = null).first.kind)
        assertEquals(Reject.UNKNOWN_DEVICE, shake(null, known = false, tokenFor = null).first.body[0].toInt())
        assertEquals(Reject.PAIRING_CLOSED, shake(tok, known = true, tokenFor = null).first.body[0].toInt())
        val bad = Record(1, ByteArray(148).also { it[0] = 2 })
        assertEquals(Reject.BAD_VERSION, shake(tok, false, tok, bad).first.body[0].toInt())
        val peripheral = P256.generate()
        val c = CentralHandshake(P256.generate(), P256.encode(peripheral.public), tok)
        val p = PeripheralHandshake(peripheral.private)
        val (_, fin) = c.receive(p.receiveHello(c.hello(), { false }, { ByteArray(16) }))
        assertThrows(SessionException::class.java) { p.receiveFinish(fin) }
    }

    @Test
    fun sealedRecordsMustArriveInOrderAndIntact() {
        val k1 = ByteArray(32) { 1 }; val k2 = ByteArray(32) { 2 }
        val a = SecureSession(k1, k2); val b = SecureSession(k2, k1)
        val r0 = a.seal(0, byteArrayOf(1)); val r1 = a.seal(1, byteArrayOf(2))
        assertThrows(SessionException::class.java) { b.open(r1) }
        val forged = Record(16, r0.body.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(SessionException::class.java) { b.open(forged) }
        assertEquals(0, b.recvCounter)
        assertEquals(0 to listOf<Byte>(1), b.open(r0).let { it.first to it.second.toList() })
        assertEquals(1, b.open(r1).first)
    }

    @Test
    fun pairingCodesRoundTripAndTokensStayForTheirWindow() {
        val key = P256.encode(P256.generate().public)
        val code = PairingCode(key, ByteArray(16) { 3 }, "Pixel ✓")
        val back = PairingCode.parse(" " + code.encode() + "\n")!!
        assertArrayEquals(key, back.peripheralKey)
        assertEquals("Pixel ✓", back.deviceName)
        assertNull(PairingCode.parse("tether1:a.b"))
        assertNull(PairingCode.parse(code.encode().replace(Bytes.b64url(code.token), Bytes.b64url(ByteArray(8)))))

        var now = 1000L
        val t = PairingTokens(60_000) { now }
        val central = byteArrayOf(7); val token = byteArrayOf(1)
        t.completed(token, central)
        assertArrayEquals(token, t.tokenFor(central, null))
        assertNull(t.tokenFor(byteArrayOf(8), null))
        now = 61_000
        assertNull(t.tokenFor(central, null))
        assertArrayEquals(byteArrayOf(2), t.tokenFor(central, byteArrayOf(2)))
    }

    @Test
    fun muLawEncodesSilenceAsFfAndRoundTripsClosely() {
        assertEquals(0xFF.toByte(), G711.encode(0.toShort()))
        for (s in listOf(-32768, -1000, -1, 1, 100, 1000, 32767)) {
            val back = G711.decode(G711.encode(s.toShort())).toInt()
            assertTrue("$s -> $back", Math.abs(back - s.coerceIn(-32635, 32635)) <= Math.abs(s) / 16 + 8)
        }
    }

    @Test
    fun paginationIdRangesAndNumberKeys() {
        assertEquals(listOf(listOf(30, 30), listOf(50)), paginate(listOf(30, 30, 50), 60) { it })
        assertEquals(listOf(listOf(100), listOf(10)), paginate(listOf(100, 10), 60) { it })
        assertEquals(listOf(emptyList<Int>()), paginate(emptyList<Int>(), 60) { it })
        assertEquals("[[3,5],[9,9]]", idRanges(listOf(9L, 4L, 3L, 5L, 4L)).toString())
        assertEquals("[]", idRanges(emptyList()).toString())
        assertEquals("551234567", numberKey("+1 555 123 4567"))
        assertEquals("123", numberKey("١٢۳"))
    }
}
