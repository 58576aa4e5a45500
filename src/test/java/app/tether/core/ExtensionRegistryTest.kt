package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtensionRegistryTest {
    private class Link : ExtensionLink {
        override val peerName = "Mac"; override val peerKind = "mac"; override val transport = "test"
        val sent = ArrayList<Message>()
        override fun send(m: Message): Boolean { sent += m; return true }
    }

    private class Ext(override val id: String = "x.a.b", override val types: Set<String> = setOf(id),
                      val fail: Boolean = false) : TetherExtension {
        val got = ArrayList<Message>()
        var links = 0
        override fun onLink(session: ExtensionSession, up: Boolean) { links += if (up) 1 else -1 }
        override fun onMessage(session: ExtensionSession, message: Message) {
            if (fail) error("boom")
            got += message
        }
    }

    @Test
    fun namesCapsAndVersionAgreement() {
        assertTrue(ExtensionRegistry.validId("x.a.b"))
        assertFalse(ExtensionRegistry.validId("x.a"))
        assertTrue(ExtensionRegistry.validType("x.a.b.ping", "x.a.b"))
        assertFalse(ExtensionRegistry.validType("x.a.b.p.q", "x.a.b"))
        assertEquals("x.a.b" to 2, ExtensionRegistry.parseCap("x.a.b/2"))
        assertNull(ExtensionRegistry.parseCap("x.a.b/0"))
        assertEquals(mapOf("x.a.b" to setOf(1, 2)),
            ExtensionRegistry.parseCaps(JSONArray(listOf("x.a.b/1", "x.a.b/2", "bad", 3))))
        assertEquals(2, ExtensionRegistry.agree(listOf(1, 2, 3), setOf(2, 4, 1)))
        assertNull(ExtensionRegistry.agree(listOf(1), setOf(2)))
        val r = ExtensionRegistry()
        assertThrows(IllegalArgumentException::class.java) { r.register(Ext(types = setOf("ping"))) }
        assertThrows(IllegalArgumentException::class.java) { r.register(Ext(id = "x.a")) }
    }

    @Test
    fun routingRefusesUnknownTypesAndOnlySendsAgreed() {
        val r = ExtensionRegistry()
        val e = Ext().also { r.register(it) }
        val link = Link()
        r.linkUp(link)
        val s = r.sessions(e)
        assertTrue(s.isEmpty())
        assertFalse(r.route(link, Message("ping", id = 1)))
        assertTrue(r.route(link, Message("x.other.ext", id = 2)))
        assertEquals("unknown-type", link.sent.single().b.getString("code"))
        r.peerCaps(link, JSONArray().put("x.a.b/1"))
        assertEquals(1, e.links)
        assertTrue(r.route(link, Message("x.a.b", JSONObject())))
        assertEquals(1, e.got.size)
        assertEquals(r.sessions(e).single().request("x.a.b"), ExtensionRegistry.FIRST_ID + 1)
        r.linkDown(link)
        assertEquals(0, e.links)
    }

    @Test
    fun rateLimitAndQuarantine() {
        var now = 0L
        val r = ExtensionRegistry(clock = { now })
        val e = Ext(fail = true).also { r.register(it) }
        val link = Link()
        r.peerCaps(link, JSONArray().put("x.a.b/1"))
        repeat(10) { r.route(link, Message("x.a.b", id = it)) }
        assertFalse(r.isEnabled("x.a.b"))
        assertEquals(10, link.sent.count { it.b.optString("code") == "failed" })
        assertTrue(r.caps().isEmpty())
        val flood = Link()
        val ok = Ext(id = "x.c.d").also { r.register(it) }
        r.peerCaps(flood, JSONArray().put("x.c.d/1"))
        repeat(50) { r.route(flood, Message("x.c.d")) }
        assertEquals(40, ok.got.size)
        now = 1000
        r.route(flood, Message("x.c.d"))
        assertEquals(41, ok.got.size)
    }
}
