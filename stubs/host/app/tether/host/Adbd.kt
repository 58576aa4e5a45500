/*
 * Stand-in for the phone's adbd: on this machine's loopback it serves the pairing service
 * (the code it prints; the exchange kept plain, see the libadb stand-in), the wireless-debugging
 * lane (its TLS upgrade kept plain: paired certificates only) and the plain TCP lane (RSA token
 * auth; an unknown key is allowed, as a user would allow it), and runs each `shell,raw:` stream's
 * command with `sh -c`, the device stand-ins (stubs/device/bin: app_process, settings, ...) first
 * on the PATH and /data/local/tmp kept under target/device; what `pm grant` grants the app, the
 * running app then holds. The discovery setting
 * `adb.mdns.<type>` points at its ports.
 */
package app.tether.host

import io.github.muntashirakon.adb.AdbPacket
import io.github.muntashirakon.adb.AdbPairing
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Adbd(val code: String = "%06d".format(SecureRandom().nextInt(1_000_000)), private val root: File = File("target/device").absoluteFile) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val pairing = ServerSocket(0, 8, loopback)
    private val tls = ServerSocket(0, 8, loopback)
    private val tcp = ServerSocket(0, 8, loopback)
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val ids = AtomicInteger(100)
    val tcpPort: Int get() = tcp.localPort

    /** Serve, and point the discovery at the pairing and wireless-debugging ports. */
    fun start(): Adbd {
        File(root, "data/local/tmp").mkdirs()
        System.setProperty("adb.mdns.${AdbMdns.SERVICE_TYPE_TLS_PAIRING}", "127.0.0.1:${pairing.localPort}")
        System.setProperty("adb.mdns.${AdbMdns.SERVICE_TYPE_TLS_CONNECT}", "127.0.0.1:${tls.localPort}")
        accept(pairing) { pair(it) }
        accept(tls) { session(it, tlsLane = true) }
        accept(tcp) { session(it, tlsLane = false) }
        println("adbd: pairing code $code; pairing 127.0.0.1:${pairing.localPort}, wireless debugging 127.0.0.1:${tls.localPort}, tcp 127.0.0.1:${tcp.localPort}")
        return this
    }

    /** Stop serving, and end what the device's shells left running (helpers; the zygote's spares, which run no command, stay). */
    fun stop() {
        listOf(pairing, tls, tcp).forEach { runCatching { it.close() } }
        ProcessHandle.allProcesses().filter { p -> p.info().arguments().orElse(emptyArray()).let { it.indexOf(AppProcess::class.java.name) in 0 until it.lastIndex } }
            .forEach { it.destroyForcibly() }
    }

    private fun accept(server: ServerSocket, handle: (Socket) -> Unit) = Thread({
        while (!server.isClosed) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            Thread({ s.use { runCatching { handle(it) } } }, "adbd-conn").apply { isDaemon = true }.start()
        }
    }, "adbd-accept").apply { isDaemon = true }.start()

    private fun key(k: PublicKey) = java.util.Base64.getEncoder().encodeToString(k.encoded)

    private fun pair(s: Socket) {
        val i = DataInputStream(s.getInputStream())
        val fields = List(4) { ByteArray(i.readInt()).also { b -> i.readFully(b) } }
        val ok = String(fields[0]) == AdbPairing.MAGIC && String(fields[1]) == code
        if (ok) paired += key(CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(fields[2])).publicKey)
        println("adbd: pairing with ${String(fields[3])} ${if (ok) "accepted" else "refused: wrong code"}")
        s.getOutputStream().apply { write(if (ok) 1 else 0); flush() }
    }

    private fun session(s: Socket, tlsLane: Boolean) {
        val i = DataInputStream(s.getInputStream().buffered())
        val o = DataOutputStream(s.getOutputStream().buffered())
        if (AdbPacket.read(i).command != AdbPacket.CNXN) return
        if (tlsLane) {
            AdbPacket(AdbPacket.STLS, AdbPacket.STLS_VERSION, 0).write(o)
            val cert = AdbPacket.read(i)
            val k = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert.data)).publicKey
            if (key(k) !in paired) return
        } else {
            val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            AdbPacket(AdbPacket.AUTH, AdbPacket.AUTH_TOKEN, 0, token).write(o)
            val sig = AdbPacket.read(i)
            val known = paired.any { k -> runCatching {
                val pub = java.security.KeyFactory.getInstance("RSA").generatePublic(java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(k)))
                Signature.getInstance("NONEwithRSA").apply { initVerify(pub); update(AdbPacket.SHA1_DIGEST_INFO + token) }.verify(sig.data)
            }.getOrDefault(false) }
            if (!known) {
                AdbPacket(AdbPacket.AUTH, AdbPacket.AUTH_TOKEN, 0, token).write(o)
                val pub = AdbPacket.read(i)
                if (pub.arg0 != AdbPacket.AUTH_RSAPUBLICKEY) return
                paired += String(pub.data).substringBefore(' ')
            }
        }
        AdbPacket(AdbPacket.CNXN, AdbPacket.VERSION, AdbPacket.MAX_DATA, "device::ro.product.name=poltell-test;\u0000".toByteArray()).write(o)
        while (true) {
            val p = runCatching { AdbPacket.read(i) }.getOrNull() ?: return
            if (p.command != AdbPacket.OPEN) continue
            val local = ids.incrementAndGet()
            val dest = String(p.data).trimEnd('\u0000')
            synchronized(o) { AdbPacket(AdbPacket.OKAY, local, p.arg0).write(o) }
            Thread({ shell(dest.removePrefix("shell,raw:").removePrefix("shell:"), local, p.arg0, o) }, "adbd-shell").apply { isDaemon = true }.start()
        }
    }

    /** Run one shell stream's command and stream its output back; closed when it ends. */
    private fun shell(cmd: String, local: Int, remote: Int, o: DataOutputStream) {
        val bin = File("stubs/device/bin").absoluteFile
        val tmp = File(root, "data/local/tmp")
        val pb = ProcessBuilder("sh", "-c", cmd.replace("/data/local/tmp", tmp.path))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        pb.environment()["PATH"] = "${bin.path}:${System.getenv("PATH")}"
        pb.environment()["TMPDIR"] = tmp.path
        pb.environment()["DEVICE"] = root.path
        val proc = pb.start()
        proc.outputStream.close()
        val buf = ByteArray(4096)
        proc.inputStream.use { ins ->
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                synchronized(o) { AdbPacket(AdbPacket.WRTE, local, remote, buf.copyOf(n)).write(o) }
            }
        }
        proc.waitFor()
        grant()
        synchronized(o) { AdbPacket(AdbPacket.CLSE, local, remote).write(o) }
    }

    /** What `pm grant` granted the running app, it holds, as the package manager grants it on the phone. */
    private fun grant() {
        val app = RuntimeEnvironment.getApplication()
        File(root, "grants").takeIf { it.exists() }?.forEachLine { line ->
            val (pkg, permission) = line.split(' ')
            if (pkg == app.packageName) shadowOf(app).grantPermissions(permission)
        }
    }
}
