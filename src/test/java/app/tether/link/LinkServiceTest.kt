/*
 * Runs the link service against a simulated Bluetooth radio and checks each transport end to end.
 * radioOn enables the adapter and grants advertising permission before rerunning app start-up and
 * starting services, so the service starts with Bluetooth allowed. serviceDown destroys whatever
 * LinkService.running holds. Tests read the peripheral's private fields by reflection. They wrap
 * either an accepted L2CAP socket or the GATT server callbacks in a Carrier, so a Central can
 * exchange Records through them. The last test drives the sharing proxy over real local sockets.
 */
package app.tether.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import app.tether.PolTellApp
import app.tether.core.LinkPolicy
import app.tether.core.Message
import app.tether.core.Record
import app.tether.core.RecordReader
import app.tether.core.T
import app.tether.host.Am
import app.tether.host.GattRadioShadow
import app.tether.host.HostRunner
import app.tether.host.Hosts
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(HostRunner::class)
class LinkServiceTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp
    /**
     * A getter, so every use looks up the default adapter at that moment.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before fun radioOn() {
        Hosts.install(app)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        // Process start, now that Bluetooth is allowed.
        app.onCreate()
        Am.runStartedServices(app)
    }

    @After fun serviceDown() { LinkService.running?.onDestroy() }

    private fun peripheral() = LinkService.running!!.peripheral
    /**
     * Reads a private BlePeripheral field by name through reflection. The cast to T is unchecked,
     * so a wrong type only fails where the value is used.
     */
    private fun <T> field(name: String) = BlePeripheral::class.java.getDeclaredField(name).apply { isAccessible = true }.get(peripheral()) as T

    /** A central whose L2CAP channel the listener accepts: it writes into the socket and reads what the app wrote. */
    private fun l2cap(addr: String): Central {
        // Makes the shadowed server socket accept a connection from the given address, yielding
        // the app-side socket.
        val sock: BluetoothSocket = shadowOf(field<BluetoothServerSocket>("l2cap")).deviceConnected(adapter.getRemoteDevice(addr))
        val reader = RecordReader()
        val sink = shadowOf(sock).outputStreamSink
        val c = Central(app, carrier = object : Carrier {
            // Bytes written to the input feeder become input the app reads from the socket.
            override fun toPeer(r: Record) { shadowOf(sock).inputStreamFeeder.apply { write(r.encoded()); flush() } }
            // Returns a record as soon as the reader has a complete one. Otherwise it drains any
            // bytes the app wrote and sleeps 5 ms between empty checks. It gives up with null once
            // timeoutSec seconds have passed.
            override fun next(timeoutSec: Long): Record? {
                val until = System.currentTimeMillis() + timeoutSec * 1000
                while (true) {
                    reader.next()?.let { return it }
                    if (sink.available() > 0) { val b = ByteArray(sink.available()); reader.append(b, 0, sink.read(b)) }
                    else if (System.currentTimeMillis() >= until) return null else Thread.sleep(5)
                }
            }
        })
        return c
    }

    @Test
    fun theServiceRunsThePeripheralWhileTheAdapterIsOn() {
        assertNotNull(LinkService.running)
        assertTrue(peripheral().running)
        assertTrue(peripheral().advertising)
        // The state-change broadcast is only handled when the main looper idles. Only after that
        // is the peripheral stopped, or restarted on STATE_ON.
        app.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(peripheral().running)
        app.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(peripheral().running)
        // The state command then reports the service as running, peripheral security "ok" and
        // advertising on.
        val st = JSONObject(Am.broadcast(app, mapOf("cmd" to "state"))!!)
        assertTrue(st.getBoolean("service"))
        assertEquals("ok", st.getJSONObject("peripheral").getString("security"))
        assertTrue(st.getJSONObject("peripheral").getBoolean("advertising"))
    }

    @Test
    fun aCentralReachesTheHubOverL2cap() {
        val c = l2cap("AA:BB:CC:DD:EE:01")
        assertNull(c.connect(app.keys.openPairing().token))
        // The hub labels this connection l2cap, and the state command lists it first.
        assertEquals("l2cap", c.conn().transport.label)
        c.send(Message(T.PING, id = 2))
        assertEquals(2, c.await(T.PONG)!!.re)
        val links = JSONObject(Am.broadcast(app, mapOf("cmd" to "state"))!!).getJSONArray("links")
        assertEquals("l2cap", links.getJSONObject(0).getString("transport"))
    }

    @Test
    fun aCentralReachesTheHubOverTheGattPipeAndANewHelloRestartsIt() {
        val server = field<BluetoothGattServer>("server")
        val radio = Shadow.extract<GattRadioShadow>(server)
        val cb = radio.gattServerCallback!!
        val dev = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        val svc = server.getService(BlePeripheral.SERVICE)
        val rx = svc.getCharacteristic(BlePeripheral.RX_CHAR)
        val tx = svc.getCharacteristic(BlePeripheral.TX_CHAR)
        // The central connects, raises the MTU to 185 and subscribes to TX notifications by
        // writing its CCCD before any data flows.
        cb.onConnectionStateChange(dev, 0, BluetoothProfile.STATE_CONNECTED)
        cb.onMtuChanged(dev, 185)
        cb.onDescriptorWriteRequest(dev, 1, tx.getDescriptor(BlePeripheral.CCCD), false, true, 0, byteArrayOf(1, 0))
        val reader = RecordReader()
        val carrier = object : Carrier {
            // Writes are cut into 182-byte chunks, the 185 MTU minus the 3-byte ATT write header.
            // A 400-byte record goes as 182, 182 and 36.
            override fun toPeer(r: Record) = r.encoded().toList().chunked(182).forEach {
                cb.onCharacteristicWriteRequest(dev, 2, rx, false, false, 0, it.toByteArray())
            }
            // Reads come from notifications the shadow radio queued, polled 10 ms at a time. Each
            // payload (second) is appended to the record reader until it yields a record or the
            // time runs out.
            override fun next(timeoutSec: Long): Record? {
                val until = System.currentTimeMillis() + timeoutSec * 1000
                while (true) {
                    reader.next()?.let { return it }
                    val n = radio.notified.poll(10, TimeUnit.MILLISECONDS)
                    if (n != null) reader.append(n.second) else if (System.currentTimeMillis() >= until) return null
                }
            }
        }
        val c = Central(app, carrier = carrier)
        assertNull(c.connect(app.keys.openPairing().token))
        val first = c.conn()
        assertEquals("gatt", first.transport.label)
        c.send(Message(T.PING, id = 3))
        assertEquals(3, c.await(T.PONG)!!.re)
        // The central restarts: its new Hello on the live pipe ends the old session and starts a new one.
        val again = Central(app, keyPair = c.keyPair, carrier = carrier)
        assertNull(again.connect(app.keys.openPairing().token))
        // The old connection object is closed rather than reused by the new session.
        assertFalse(first.isUp)
        assertTrue(again.conn().isUp)
    }

    @Test
    fun anIphonesLeLinkIsHeldWhileUpAndPulsedAfterItDrops() {
        val addr = "AA:BB:CC:DD:EE:03"
        val c = l2cap(addr)
        assertNull(c.connect(app.keys.openPairing().token))
        c.await(T.STATUS)
        val held = field<Set<String>>("held")
        // The address is held while the session is up and is no longer in the set once the
        // connection closes.
        assertTrue(addr in held)
        c.conn().close("dropped by test")
        assertFalse(addr in held)
        // After the drop, a central that is still paired, with no session and no open link,
        // qualifies for an LE pulse.
        assertTrue(LinkPolicy.pulseLeLink(paired = app.keys.isKnown(c.key), sessionUp = false, linkOpen = false))
    }

    @Test
    fun sharingServesThePacAndRefusesForbiddenTargets() {
        // With loopback on, the share command still reports sharing off, and the proxy answers the
        // local test sockets.
        assertTrue(Am.broadcast(app, mapOf("cmd" to "share", "on" to "loopback"))!!.startsWith("sharing=false loopback=true"))
        fun http(req: String) = Socket("127.0.0.1", ShareProxy.PORT).use { s ->
            s.getOutputStream().write(req.toByteArray()); s.getInputStream().readBytes().decodeToString()
        }
        val pac = http("GET /proxy.pac HTTP/1.1\r\nHost: x\r\n\r\n")
        // The PAC file is served while sharing is off and returns DIRECT.
        assertTrue(pac, pac.startsWith("HTTP/1.1 200 OK") && pac.contains("return \"DIRECT\""))
        // While sharing is off, a CONNECT gets no bytes back before the socket closes.
        assertEquals("", http("CONNECT 127.0.0.1:9 HTTP/1.1\r\n\r\n"))
        Am.broadcast(app, mapOf("cmd" to "share", "on" to "on"))
        assertTrue(app.prefs.getBoolean("share_vpn", false))
        // With sharing on, a CONNECT to a loopback target is refused with 502, and a GET that is
        // not a proxy request gets 400.
        assertTrue(http("CONNECT 127.0.0.1:9 HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
        assertTrue(http("GET /x HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"))
        Socket("127.0.0.1", ShareProxy.PORT).use { s ->
            val o = DataOutputStream(s.getOutputStream()); val i = DataInputStream(s.getInputStream())
            // Speaks SOCKS5 on the same port. The greeting is accepted with method 0, but the
            // CONNECT to loopback port 9 returns a reply whose status byte is 5 rather than
            // success.
            o.write(byteArrayOf(5, 1, 0)); o.flush()
            assertEquals(listOf<Byte>(5, 0), ByteArray(2).also { i.readFully(it) }.toList())
            o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, 0, 9)); o.flush()
            assertEquals(5, ByteArray(10).also { i.readFully(it) }[1].toInt())
        }
        // Both switches are turned back off so the proxy settings do not carry into later tests.
        Am.broadcast(app, mapOf("cmd" to "share", "on" to "off"))
        Am.broadcast(app, mapOf("cmd" to "share", "on" to "noloopback"))
    }
}
