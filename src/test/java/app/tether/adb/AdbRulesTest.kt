package app.tether.adb

import app.tether.R
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdbRulesTest {
    private class Lanes(val tls: () -> Boolean, val legacy: () -> Boolean) : AdbEndpoints {
        val tried = ArrayList<String>()
        override fun connectTls() = tls().also { tried += "tls" }
        override fun connectLegacy(port: Int) = legacy().also { tried += "legacy:$port" }
    }

    @Test
    fun connectOrderFallsThroughTlsToTheLegacyLane() {
        assertEquals("tls", connectInOrder(Lanes({ true }, { true }), true, true, 5555))
        val failing = Lanes({ throw IOException("refused") }, { true })
        val log = ArrayList<String>()
        assertEquals("legacy", connectInOrder(failing, true, true, 5556) { log += it })
        assertEquals(listOf("legacy:5556"), failing.tried)
        assertEquals(listOf("wireless debugging connect failed: refused"), log)
        val off = Lanes({ false }, { true })
        assertNull(connectInOrder(off, true, false, 5555))
        assertEquals(listOf("tls"), off.tried)
        val old = Lanes({ true }, { false })
        assertNull(connectInOrder(old, false, true, 5555))
        assertEquals(listOf("legacy:5555"), old.tried)
        assertFalse(ConnectOrder.tlsSupported(29))
    }

    @Test
    fun codesAreNormalisedAndEachResultHasItsLine() {
        assertEquals("123456", AdbPairing.normalizeCode(" 12 34-56 "))
        assertEquals("123456", AdbPairing.normalizeCode("١٢٣۴۵۶"))
        assertNull(AdbPairing.normalizeCode("1234567"))
        assertNull(AdbPairing.normalizeCode(null))
        assertEquals(R.string.adb_wrong_code to null, AdbPairing.message(AdbPairing.Result.WRONG_CODE))
        assertEquals(R.string.adb_failed to "", AdbPairing.message(AdbPairing.Result.FAILED))
        assertTrue(AdbPairing.asksAgain(AdbPairing.Result.NO_SERVICE))
        assertFalse(AdbPairing.asksAgain(AdbPairing.Result.PAIRED_NO_CONNECT))
    }
}
