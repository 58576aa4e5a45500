/*
 * Checks the pure decision helpers without an Android runner. It covers TestGuards, LinkPolicy and
 * ProxyRequests, each called with literal inputs and compared against the expected answer. No
 * state is shared between assertions.
 */
package app.tether.link

import app.tether.core.LinkPolicy
import app.tether.core.LinkPolicy.Idle
import java.io.ByteArrayInputStream
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun testGuards() {
        // Embedded spaces do not stop a match, yet a nearly identical number without spaces is
        // rejected.
        assertTrue(TestGuards.isTestNumber(" +1000000000 5"))
        assertFalse(TestGuards.isTestNumber("+10000000000"))
        assertFalse(TestGuards.fakeCallAllowed(listOf("mac", "iphone"), null))
        assertTrue(TestGuards.fakeCallAllowed(listOf("iphone"), "iphone"))
        // With the first flag false the action passes. With it true, call.take is refused when the
        // last flag is set and call.answer is refused when the list holds true, while call.dial
        // and call.end pass.
        assertTrue(TestGuards.callControlAllowed(false, "call.answer", emptyList(), false))
        assertTrue(TestGuards.callControlAllowed(true, "call.dial", emptyList(), false))
        assertFalse(TestGuards.callControlAllowed(true, "call.take", emptyList(), true))
        assertFalse(TestGuards.callControlAllowed(true, "call.answer", listOf(true), false))
        assertTrue(TestGuards.callControlAllowed(true, "call.end", listOf(false), true))
        assertTrue(TestGuards.isDry(true, false, false))
        assertFalse(TestGuards.isDry(false, true, false))
        assertTrue(TestGuards.receivesBroadcasts(true, true, "mac", "iphone", dry = true))
        assertFalse(TestGuards.receivesBroadcasts(true, true, "mac", "iphone", dry = false))
        // A memory transport is not held on LE, even for kind "iphone" with the flag set.
        assertFalse(TestGuards.holdsLe("memory", "iphone", true))
        // Only net.set with a false flag and target "data" yields the target. A true flag or
        // "wifi" gives null.
        assertEquals("data", TestGuards.netSwitch("net.set", false, "data"))
        assertNull(TestGuards.netSwitch("net.set", true, "data"))
        assertNull(TestGuards.netSwitch("net.set", false, "wifi"))
    }

    @Test
    fun linkPolicy() {
        // WAKE starts exactly at IDLE_WAKE_MS. With 30 000 as the second argument the link is
        // kept, and at 45 000 it is closed.
        assertEquals(Idle.KEEP, LinkPolicy.idle(LinkPolicy.IDLE_WAKE_MS - 1, null))
        assertEquals(Idle.WAKE, LinkPolicy.idle(LinkPolicy.IDLE_WAKE_MS, null))
        assertEquals(Idle.KEEP, LinkPolicy.idle(LinkPolicy.IDLE_WAKE_MS, 30_000))
        assertEquals(Idle.CLOSE, LinkPolicy.idle(LinkPolicy.IDLE_WAKE_MS, 45_000))
        // Of the four cases, only a pipe on LE with a non-LE ACL keeps the GATT pipe alive.
        assertTrue(LinkPolicy.gattPipeEnds(pipeOnLe = false, aclIsLe = true, aclUp = true))
        assertTrue(LinkPolicy.gattPipeEnds(pipeOnLe = true, aclIsLe = true, aclUp = false))
        assertFalse(LinkPolicy.gattPipeEnds(pipeOnLe = true, aclIsLe = false, aclUp = false))
        assertTrue(LinkPolicy.gattPipeEnds(pipeOnLe = false, aclIsLe = false, aclUp = false))
        // A pulse happens when paired with no session and no open link. An open link suppresses
        // it.
        assertTrue(LinkPolicy.pulseLeLink(paired = true, sessionUp = false, linkOpen = false))
        assertFalse(LinkPolicy.pulseLeLink(paired = true, sessionUp = false, linkOpen = true))
    }

    @Test
    fun proxyRequests() {
        // connectTarget strips IPv6 brackets and defaults the port to 443 when none is given.
        assertEquals("2001:db8::1" to 8443, ProxyRequests.connectTarget("[2001:db8::1]:8443"))
        assertEquals("example.com" to 443, ProxyRequests.connectTarget("example.com"))
        // forward rewrites an absolute URI to its path and query, drops Proxy-Connection and
        // Connection, and appends Connection: close. An https or relative target returns null.
        val f = ProxyRequests.forward("GET", "http://h.test:8080/a?b=1", "HTTP/1.1",
            listOf("Host: h.test", "Proxy-Connection: keep-alive", "Connection: x", "Accept: */*"))!!
        assertEquals("h.test" to 8080, f.host to f.port)
        assertEquals("GET /a?b=1 HTTP/1.1\r\nHost: h.test\r\nAccept: */*\r\nConnection: close\r\n\r\n", f.head)
        assertNull(ProxyRequests.forward("GET", "https://h.test/", "HTTP/1.1", emptyList()))
        assertNull(ProxyRequests.forward("GET", "/x", "HTTP/1.1", emptyList()))
        // A SOCKS5 CONNECT by domain name sends the name length 4, the name, then the port 8080 as
        // two big-endian bytes. Version 4 or a cut-short IPv4 address gives null.
        val req = byteArrayOf(5, 1, 0, 3, 4) + "h.io".toByteArray() + byteArrayOf(0x1F, 0x90.toByte())
        assertEquals(ProxyRequests.Socks(1, "h.io", 8080), ProxyRequests.socksRequest(ByteArrayInputStream(req)))
        assertNull(ProxyRequests.socksRequest(ByteArrayInputStream(byteArrayOf(4, 1, 0, 1))))
        assertNull(ProxyRequests.socksRequest(ByteArrayInputStream(byteArrayOf(5, 1, 0, 1, 1, 2))))
        val own = InetAddress.getByName("192.168.43.1")
        // Loopback and the device's own addresses are forbidden, while an outside address is
        // allowed.
        assertTrue(ProxyRequests.forbidden(InetAddress.getByName("127.0.0.1"), emptySet()))
        assertTrue(ProxyRequests.forbidden(own, setOf(own)))
        assertFalse(ProxyRequests.forbidden(InetAddress.getByName("8.8.8.8"), setOf(own)))
        // With the flag true the PAC names both HTTP and SOCKS5 at the given host and port. With
        // it false, no PROXY entry appears.
        assertTrue(ProxyRequests.pac(true, "192.168.43.1", 8118).contains("PROXY 192.168.43.1:8118; SOCKS5 192.168.43.1:8118"))
        assertFalse(ProxyRequests.pac(false, "192.168.43.1", 8118).contains("PROXY"))
    }
}
