/*
 * Stand-in for libadb-android's AbsAdbConnectionManager (the library is not served by Maven
 * Central): a client of this device's own adbd, with only the members the app calls.
 * It speaks the ADB wire protocol over TCP (CNXN, AUTH with the RSA key the subclass gives,
 * OPEN/OKAY/WRTE/CLSE streams). Kept plain where the real exchange would outgrow its callers:
 * the wireless-debugging lane's TLS upgrade (STLS) presents the client certificate in the clear
 * instead of a TLS handshake, and pairing sends the code and certificate in the clear instead of
 * the SPAKE2 key exchange (see AdbPairing below).
 */
package io.github.muntashirakon.adb

import android.content.Context
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

abstract class AbsAdbConnectionManager : Closeable {
    private var api = 0
    private var timeoutMs = 10_000L
    @Volatile private var sock: Socket? = null
    private var out: DataOutputStream? = null
    private val streams = ConcurrentHashMap<Int, Stream>()
    private val ids = AtomicInteger()

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    fun setApi(api: Int) { this.api = api }
    fun setTimeout(timeout: Long, unit: TimeUnit) { timeoutMs = unit.toMillis(timeout) }

    val isConnected: Boolean get() = sock?.isClosed == false

    /** Pair with the pairing service at [host]:[port] by its six-digit code. */
    fun pair(host: String, port: Int, code: String): Boolean = AdbPairing.pair(host, port, code, getCertificate(), getDeviceName(), timeoutMs)

    /** Find the wireless-debugging service and connect to it; false when none is found. */
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun autoConnect(ctx: Context, timeoutMs: Long): Boolean {
        var found: Pair<String, Int>? = null
        val latch = CountDownLatch(1)
        val mdns = AdbMdns(ctx, AdbMdns.SERVICE_TYPE_TLS_CONNECT) { h, p -> if (h != null && p > 0) { found = (h.hostAddress ?: "127.0.0.1") to p; latch.countDown() } }
        mdns.start()
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        mdns.stop()
        val (host, port) = found ?: return false
        return open(host, port)
    }

    /** Connect over plain TCP adb (the legacy lane). */
    @Throws(IOException::class, InterruptedException::class)
    fun connect(host: String, port: Int): Boolean = open(host, port)

    @Synchronized
    private fun open(host: String, port: Int): Boolean {
        if (isConnected) return true
        val s = Socket()
        s.connect(InetSocketAddress(host, port), timeoutMs.toInt())
        s.soTimeout = timeoutMs.toInt()
        val input = DataInputStream(s.getInputStream().buffered())
        val o = DataOutputStream(s.getOutputStream().buffered())
        try {
            AdbPacket(AdbPacket.CNXN, AdbPacket.VERSION, AdbPacket.MAX_DATA, "host::features=shell_v2\u0000".toByteArray()).write(o)
            var signed = false
            while (true) {
                val p = AdbPacket.read(input)
                when (p.command) {
                    AdbPacket.CNXN -> break
                    AdbPacket.STLS -> {
                        // The TLS upgrade, kept plain: the certificate is presented as STLS's payload.
                        AdbPacket(AdbPacket.STLS, AdbPacket.STLS_VERSION, 0, getCertificate().encoded).write(o)
                    }
                    AdbPacket.AUTH -> if (!signed) {
                        signed = true
                        val sig = Signature.getInstance("NONEwithRSA").apply {
                            initSign(getPrivateKey()); update(AdbPacket.SHA1_DIGEST_INFO + p.data)
                        }.sign()
                        AdbPacket(AdbPacket.AUTH, AdbPacket.AUTH_SIGNATURE, 0, sig).write(o)
                    } else {
                        AdbPacket(AdbPacket.AUTH, AdbPacket.AUTH_RSAPUBLICKEY, 0,
                            (java.util.Base64.getEncoder().encodeToString(getCertificate().publicKey.encoded) + " ${getDeviceName()}\u0000").toByteArray()).write(o)
                    }
                    else -> throw IOException("unexpected adb packet ${p.command}")
                }
            }
        } catch (e: java.io.EOFException) {
            s.close()
            throw AdbPairingRequiredException("adbd closed the connection: this client is not paired")
        } catch (t: Throwable) {
            s.close(); throw t
        }
        s.soTimeout = 0
        sock = s; out = o
        Thread({ readLoop(s, input) }, "adb-rx").apply { isDaemon = true }.start()
        return true
    }

    private fun readLoop(s: Socket, input: DataInputStream) {
        try {
            while (true) {
                val p = AdbPacket.read(input)
                val st = streams[p.arg1] ?: continue
                when (p.command) {
                    AdbPacket.OKAY -> { st.remote = p.arg0; st.ready.countDown() }
                    AdbPacket.WRTE -> { st.sink.write(p.data); st.sink.flush(); send(AdbPacket(AdbPacket.OKAY, st.local, p.arg0)) }
                    AdbPacket.CLSE -> { st.ended(); streams.remove(st.local) }
                }
            }
        } catch (_: Throwable) {
        } finally {
            if (sock === s) sock = null
            streams.values.forEach { it.ended() }; streams.clear()
            runCatching { s.close() }
        }
    }

    private fun send(p: AdbPacket) { val o = out ?: throw IOException("adb not connected"); synchronized(o) { p.write(o) } }

    /** Open a service stream, such as `shell,raw:<command>`. */
    @Throws(IOException::class, InterruptedException::class)
    fun openStream(destination: String): AdbStream {
        val st = Stream(ids.incrementAndGet())
        streams[st.local] = st
        send(AdbPacket(AdbPacket.OPEN, st.local, 0, "$destination\u0000".toByteArray()))
        if (!st.ready.await(timeoutMs, TimeUnit.MILLISECONDS) || st.remote == 0) {
            streams.remove(st.local); throw IOException("adbd did not open $destination")
        }
        return st
    }

    override fun close() {
        runCatching { sock?.close() }
        sock = null
    }

    private inner class Stream(val local: Int) : AdbStream() {
        @Volatile var remote = 0
        val ready = CountDownLatch(1)
        private val source = PipedInputStream(1 shl 16)
        val sink = PipedOutputStream(source)

        fun ended() { ready.countDown(); runCatching { sink.close() } }

        override fun openInputStream(): InputStream = source

        override fun close() {
            if (streams.remove(local) != null && remote != 0) runCatching { send(AdbPacket(AdbPacket.CLSE, local, remote)) }
            ended()
        }
    }
}
