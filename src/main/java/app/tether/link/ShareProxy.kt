package app.tether.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Proxy on one port serving HTTP (CONNECT and forwarded requests), SOCKS5 and a
 * PAC file, with listeners bound to the phone's tether-side IPv4 addresses.
 * [refresh] re-syncs the listeners with the addresses currently present.
 */
class ShareProxy(private val ctx: Context) {

    companion object {
        const val TAG = "Tether"
        /** One port carries HTTP proxy, CONNECT, SOCKS5 and the PAC file. */
        const val PORT = 8118
        // Fail-closed accept cap: beyond this new conns are closed immediately.
        private const val MAX_CONNECTIONS = 128
        // Relay idle timeout.
        private const val IDLE_MS = 300_000
        // Interface names that count as tether-side.
        private val TETHER_IF = Regex("^(swlan|softap|ap_br|wlan|bt-pan|rndis|usb|ncm).*")
    }

    /** ip -> listening socket. */
    private val listeners = ConcurrentHashMap<String, ServerSocket>()
    /** ip -> interface name. */
    private val ifaceOf = ConcurrentHashMap<String, String>()
    private val pool: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "share-proxy").apply { isDaemon = true } }
    private val slots = Semaphore(MAX_CONNECTIONS)

    /** Off: tether clients get only the PAC file, and SOCKS is served on loopback only. */
    @Volatile var sharing: Boolean = false

    /** Adds a test listener alongside the tether-side addresses. */
    @Volatile var loopbackForTests: Boolean = false

    /** The phone's tether-side (interface, IPv4 address) pairs, skipping interfaces
     *  that carry an upstream network. */
    fun tetherAddresses(): List<Pair<String, String>> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val upstream = try {
            cm.allNetworks.filter { n ->
                val c = cm.getNetworkCapabilities(n)
                c == null || c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }.mapNotNull { cm.getLinkProperties(it)?.interfaceName }.toSet()
        } catch (_: Throwable) { setOf("wlan0") }
        val out = mutableListOf<Pair<String, String>>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                if (ni.name in upstream) continue
                if (!TETHER_IF.matches(ni.name)) continue
                for (a in Collections.list(ni.inetAddresses)) {
                    if (a is Inet4Address) out.add(ni.name to a.hostAddress!!)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "share: interfaces unreadable: ${t.message}")
        }
        return out
    }

    /** Reconcile listeners with the current tether-side address set. */
    @Synchronized
    fun refresh() {
        // One address per interface: the last one listed wins.
        val want = tetherAddresses().toMap().entries.associate { (iface, ip) -> ip to iface }.toMutableMap()
        if (loopbackForTests) want[""] = ""
        // Drop listeners for addresses that vanished.
        for ((ip, s) in listeners) {
            if (!want.containsKey(ip)) {
                Log.i(TAG, "share: stopped on ${ifaceOf[ip] ?: ip}")
                runCatching { s.close() }
                listeners.remove(ip); ifaceOf.remove(ip)
            }
        }
        // Start for new addresses; a failed bind is logged and tried again on the
        // next refresh.
        for ((ip, iface) in want) {
            if (listeners.containsKey(ip)) continue
            try {
                val s = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName(ip), PORT), 64)
                }
                listeners[ip] = s
                ifaceOf[ip] = iface
                pool.execute { accept(s) }
                Log.i(TAG, "share: listening on $iface:$PORT")
            } catch (t: Throwable) {
                Log.w(TAG, "share: cannot listen on $iface: ${t.message}")
            }
        }
    }

    /** The status/UI view: the port and one entry per listening address. */
    fun json(): JSONObject {
        val arr = JSONArray()
        for (ip in listeners.keys.filter { it != "" }) {
            arr.put(JSONObject().put("iface", ifaceOf[ip] ?: "")
                .put("ip", ip).put("kind", kindOf(ifaceOf[ip] ?: ""))
                .put("pac", "http://$ip:$PORT/proxy.pac"))
        }
        return JSONObject().put("port", PORT).put("addrs", arr)
    }

    private fun kindOf(iface: String) = when {
        iface.startsWith("bt-pan") -> "bluetooth"
        iface.startsWith("rndis") || iface.startsWith("usb") ||
            iface.startsWith("ncm") -> "usb"
        else -> "hotspot"
    }

    // ---- accept + protocol sniff ----

    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (_: Throwable) { return }
            if (!slots.tryAcquire()) { runCatching { c.close() }; continue }
            pool.execute { try { serve(c, s.inetAddress.hostAddress ?: "") } finally { slots.release() } }
        }
    }

    private fun serve(client: Socket, localIp: String) {
        client.soTimeout = 30000
        client.tcpNoDelay = true
        try {
            val inp = client.getInputStream()
            val first = inp.read()
            if (first < 0) return
            if (first == 0x05) socks(client, inp) else http(client, inp, first, localIp)
        } catch (_: Throwable) {
        } finally {
            runCatching { client.close() }
        }
    }

    // ---- HTTP proxy (CONNECT, forwarding, PAC) ----

    private fun readLine(inp: InputStream, firstByte: Int = -1): String {
        val sb = StringBuilder()
        if (firstByte >= 0) sb.append(firstByte.toChar())
        while (sb.length < 8192) {
            val b = inp.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun http(client: Socket, inp: InputStream, first: Int, localIp: String) {
        val request = readLine(inp, first)
        val headers = ArrayList<String>()
        while (true) {
            val l = readLine(inp)
            if (l.isEmpty()) break
            headers.add(l)
            if (headers.size > 100) return
        }
        val parts = request.split(" ")
        if (parts.size < 3) return
        val (method, target) = parts
        val out = client.getOutputStream()

        // The PAC file.
        if (method == "GET" && (target == "/proxy.pac" || target == "")) {
            pac(out, localIp); return
        }
        if (!sharing && localIp != "") return

        if (method == "CONNECT") {
            val (h, p) = ProxyRequests.connectTarget(target)
            val up = connect(h, p)
            if (up == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            relay(client, up) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                out.flush()
            }
            return
        }
        val fwd = ProxyRequests.forward(method, target, parts[2], headers)
        if (fwd == null) {
            val body = "Tether VPN sharing proxy. Set this address as the HTTP / HTTPS / SOCKS proxy, or use /proxy.pac.\n"
            out.write(("HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n" + body)
                .toByteArray())
            return
        }
        val up = connect(fwd.host, fwd.port)
        if (up == null) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        relay(client, up) { up.getOutputStream().write(fwd.head.toByteArray(Charsets.ISO_8859_1)) }
    }

    private fun pac(out: OutputStream, localIp: String) {
        val body = ProxyRequests.pac(sharing, localIp, PORT).toByteArray()
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\n" +
            "Cache-Control: no-cache, max-age=0\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    // ---- SOCKS5 ----

    private fun socks(client: Socket, inp: InputStream) {
        // Honoured only on loopback or while sharing is on.
        if (!sharing && (client.localAddress == null || !client.localAddress.isLoopbackAddress)) return
        val out = client.getOutputStream()
        // [VER, NMETHODS, METHODS...]
        val n = inp.read()
        if (n <= 0) return
        repeat(n) { inp.read() }
        // Version 5, method 0: no authentication.
        out.write(byteArrayOf(5, 0))
        out.flush()
        val req = ProxyRequests.socksRequest(inp)
        if (req == null) return
        val (cmd, host, port) = req
        // Replies: version, status, reserved, an IPv4 bind address of 0.0.0.0:0.
        if (cmd != 1) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        val up = connect(host, port)
        if (up == null) { out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        relay(client, up) {
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            out.flush()
        }
    }

    // ---- upstream connect + relay ----

    /** Opens an upstream socket to host:port, or null on failure or a forbidden
     *  target. */
    private fun connect(host: String, port: Int): Socket? {
        return try {
            val addr = InetAddress.getByName(host)
            val own = try {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .flatMap { Collections.list(it.inetAddresses) }.toSet()
            } catch (_: Throwable) { emptySet() }
            if (ProxyRequests.forbidden(addr, own)) return null
            Socket().apply {
                tcpNoDelay = true
            }.apply {
                connect(InetSocketAddress(addr, port), 15000)
                soTimeout = IDLE_MS
            }
        } catch (_: Throwable) { null }
    }

    /** Sends [reply] while [up] is open, then relays; until the relay owns it, a failed reply
     *  closes [up] here. */
    private fun relay(client: Socket, up: Socket, reply: () -> Unit) {
        try { reply() } catch (t: Throwable) { runCatching { up.close() }; throw t }
        pipe(client, up)
    }

    private fun pipe(a: Socket, b: Socket) {
        a.soTimeout = IDLE_MS
        val t = Thread({
            copy(b.getInputStream(), a.getOutputStream())
            runCatching { a.shutdownOutput() }
        }, "share-pipe")
        t.isDaemon = true
        t.start()
        copy(a.getInputStream(), b.getOutputStream())
        runCatching { b.shutdownOutput() }
        t.join(120_000)
        runCatching { b.close() }
    }

    private fun copy(i: InputStream, o: OutputStream) {
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = i.read(buf)
                if (n < 0) break
                o.write(buf, 0, n)
                o.flush()
            }
        } catch (_: Throwable) {
        }
    }
}
