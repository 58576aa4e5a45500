package app.tether.link

import java.io.InputStream
import java.net.InetAddress
import java.net.URI

/** ProxyServer's pure request logic, kept apart from sockets so the parsing
 * and the addressing rules can be tested on their own. */
object ProxyRequests {
    /**
     * The proxy.pac to serve. While sharing, plain host names, private and
     * loopback ranges and .local names go direct; everything else goes
     * through the HTTP proxy, then SOCKS5, then direct.
     */
    fun pac(sharing: Boolean, ip: String, port: Int): String =
        if (!sharing) "function FindProxyForURL(url, host) { return \"DIRECT\"; }" else """
            function FindProxyForURL(url, host) {
              if (isPlainHostName(host) || isInNet(host, "10.0.0.0", "255.0.0.0") || isInNet(host, "172.16.0.0", "255.240.0.0") ||
                  isInNet(host, "192.168.0.0", "255.255.0.0") || isInNet(host, "127.0.0.0", "255.0.0.0") || shExpMatch(host, "*.local"))
                return "DIRECT";
              return "PROXY $ip:$port; SOCKS5 $ip:$port; DIRECT";
            }
        """.trimIndent()

    /** Split a CONNECT target at its last colon, so a bracketed IPv6 literal
     * keeps its own colons; the brackets are stripped and the port defaults
     * to 443. */
    fun connectTarget(target: String): Pair<String, Int> {
        // A target without brackets splits at its only colon; "[2001:db8::1]:8443" gives host
        // "2001:db8::1" and port 8443.
        val host = target.substringBeforeLast(':')
        // A missing or non-numeric port falls back to 443.
        val port = target.substringAfterLast(':').toIntOrNull() ?: 443
        return host.trim('[', ']') to port
    }

    /**
     * A client proxying through us speaks absolute URIs -- "GET http://host/x
     * HTTP/1.1" -- so the request line is rewritten to origin-form, the
     * proxy and hop-by-hop headers are dropped and "Connection: close" is
     * added.
     */
    data class Forward(val host: String, val port: Int, val head: String)

    fun forward(method: String, target: String, version: String, headers: List<String>): Forward? {
        /**
         * A malformed target yields null instead of throwing.
         */
        val uri = runCatching { URI(target) }.getOrNull() ?: return null
        /**
         * An origin-form target such as "/x" has no host, so it is not forwarded.
         */
        val host = uri.host ?: return null
        /**
         * Only plain http is forwarded; every other scheme yields null.
         */
        if (uri.scheme?.lowercase() != "http") return null
        val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") +
            (uri.rawQuery?.let { "?$it" } ?: "")
        val head = buildString {
            append("$method $path $version\r\n")
            for (h in headers) {
                val name = h.substringBefore(':').trim().lowercase()
                // Names are compared lower-cased, so "Proxy-Authorization" and "Proxy-Connection"
                // are both dropped.
                if (name.startsWith("proxy-") || name == "connection" || name == "keep-alive") continue
                append(h).append("\r\n")
            }
            // The blank line after this header ends the head.
            append("Connection: close\r\n\r\n")
        }
        /**
         * URI reports -1 when no port is given.
         */
        return Forward(host, if (uri.port > 0) uri.port else 80, head)
    }

    data class Socks(val cmd: Int, val host: String, val port: Int)

    /** null ⇒ not SOCKS5, a truncated request or an unknown address type. */
    fun socksRequest(inp: InputStream): Socks? {
        /**
         * The first byte must be the SOCKS version, 5.
         */
        if (inp.read() != 5) return null
        val cmd = inp.read()
        /**
         * The reserved byte is only checked for end of stream.
         */
        if (inp.read() < 0) return null  // reserved byte
        val host = when (inp.read()) {   // atyp
            1 -> read(inp, 4)?.let { InetAddress.getByAddress(it).hostAddress }
            // A zero length or end of stream yields null.
            3 -> read(inp, inp.read().takeIf { it > 0 } ?: return null)?.let { String(it, Charsets.US_ASCII) }
            4 -> read(inp, 16)?.let { InetAddress.getByAddress(it).hostAddress }
            else -> null
        } ?: return null
        val hi = inp.read(); val lo = inp.read()
        if (hi < 0 || lo < 0) return null
        /**
         * The port is big-endian: bytes 0x1F and 0x90 give 8080.
         */
        return Socks(cmd, host, (hi shl 8) or lo)
    }

    /** Off-limits ⇒ we refuse: loopback, link-local, any-local, multicast,
     * or one of our own addresses. */
    fun forbidden(addr: InetAddress, own: Set<InetAddress>): Boolean =
        addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress ||
            addr.isMulticastAddress || addr in own

    private fun read(inp: InputStream, n: Int): ByteArray? {
        val b = ByteArray(n); var off = 0
        // read may return fewer bytes than asked for, so it loops until n bytes are read or the
        // stream ends.
        while (off < n) { val r = inp.read(b, off, n - off); if (r < 0) return null; off += r }
        return b
    }
}
