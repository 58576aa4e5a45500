/*
 * Drives the hub through in-process centrals. Each test pairs or resumes a Central against the
 * shared app, sends messages, and checks the replies, the connection state, the stored keys and
 * the debug-command replies. Dry run is a static switch and the hub is shared across tests. For
 * that reason the @After hook turns dry run off, and tests that set an exclusive transport clear
 * it again. A central that reconnects with a key pair the app already knows needs no token. The
 * idle checks advance the shadow clock and call tick() directly instead of waiting.
 */
package app.tether.link

import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.PolTellApp
import app.tether.core.Message
import app.tether.core.Reject
import app.tether.core.T
import app.tether.host.Am
import app.tether.host.HostRunner
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowSystemClock

@RunWith(HostRunner::class)
class HubTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp
    private val hub = app.hub

    /**
     * Dry run lives on Hub itself, so a test that turns it on would otherwise leak it into the
     * next test.
     */
    @After fun dryRunOff() = Hub.setDryRun(false)

    /**
     * Pairs a new central using a freshly opened pairing token. connect() returns null on success
     * and a Reject otherwise, so any refusal fails the test here. dry is passed straight to
     * Central.
     */
    private fun paired(dry: Boolean = true) = Central(app, dry).also {
        assertNull(it.connect(app.keys.openPairing().token))
    }

    @Test
    fun pairingAndResumeEstablishAndCloseRemovesTheLink() {
        val a = paired(dry = false)
        assertTrue(app.keys.isKnown(a.key))
        // A STATUS message arrives without being asked for once the link is up.
        assertNotNull(a.await(T.STATUS))
        a.pipe.close()
        // Closing the pipe removes the connection from hub.conns by the time close() returns.
        assertTrue(hub.conns.isEmpty())

        // Reusing the key pair resumes with no token because the key is already known. A fresh key
        // with no token is refused as UNKNOWN_DEVICE.
        val again = Central(app, dry = false, keyPair = a.keyPair)
        assertNull(again.connect(null))
        assertTrue(again.conn().isUp)
        assertEquals(Reject.UNKNOWN_DEVICE, Central(app).connect(null))
    }

    @Test
    fun aLinkOutsideTheExclusiveSetIsBusy() {
        // While an exclusive transport is set, a link on any other transport is refused BUSY even
        // when it has a valid token.
        hub.setExclusive(DebugReceiver.MemoryTransport())
        assertEquals(Reject.BUSY, Central(app).connect(app.keys.openPairing().token))
        hub.setExclusive(null)
        assertNull(Central(app).connect(app.keys.openPairing().token))
    }

    @Test
    fun targetsAndDrynessFollowOnlyKindDryRunAndAdmission() {
        val mac = paired(dry = false)
        // The SYNC declares kind "mac". The ERROR await with timeout 1 is discarded and only gives
        // the SYNC time to be handled before the next step.
        mac.send(Message(T.SYNC, JSONObject().put("client", JSONObject().put("kind", "mac").put("name", "Work Mac"))))
        mac.await(T.ERROR, 1)
        val phone = paired(dry = false)
        // With only-kind "mac", targets() keeps just the mac link, and that link is not dry.
        hub.setOnlyKind("mac")
        assertEquals(listOf(mac.conn()), hub.targets())
        assertFalse(hub.dry(mac.conn()))

        // Global dry run makes the phone link dry and, as asserted, lets both links back into
        // targets().
        Hub.setDryRun(true)
        assertTrue(hub.dry(phone.conn()))
        assertEquals(2, hub.targets().size)

        // Making the mac's transport exclusive overrides both: the phone is no longer dry, yet
        // targets() holds only the mac link.
        hub.setExclusive(mac.transport)
        assertFalse(hub.dry(phone.conn()))
        assertEquals(listOf(mac.conn()), hub.targets())
        hub.setExclusive(null)
    }

    @Test
    fun pingUnpairStatusAndUnknownTypes() {
        val a = paired(dry = false)
        assertNotNull(a.await(T.STATUS))
        // The PONG carries the request id 5 in re and copies ts back unchanged.
        a.send(Message(T.PING, JSONObject().put("ts", 7), id = 5))
        val pong = a.await(T.PONG)!!
        assertEquals(5, pong.re)
        assertEquals(7, pong.b.getInt("ts"))

        hub.pushStatus()
        assertTrue(a.await(T.STATUS)!!.b.has("battery"))

        // An unrecognised type is answered with ERROR code unknown-type, tied to request id 9.
        a.send(Message("no.such", JSONObject(), id = 9))
        val err = a.await(T.ERROR)!!
        assertEquals(9, err.re)
        assertEquals("unknown-type", err.b.getString("code"))

        a.send(Message(T.UNPAIR))
        // No PONG arrives within the one-second await. By then the key is forgotten and the
        // connection is gone.
        assertNull(a.await(T.PONG, 1))
        assertFalse(app.keys.isKnown(a.key))
        assertTrue(hub.conns.isEmpty())
    }

    @Test
    fun aWatchedSimIsNotRegisteredAgainWhenTheSubscriptionsChange() {
        // Each subscription id maps to its own TelephonyManager, so the test can see which one got
        // a callback.
        val one = TelephonyManager(app); val two = TelephonyManager(app)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setTelephonyManagerForSubscriptionId(1, one); setTelephonyManagerForSubscriptionId(2, two)
        }
        val sims = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        val (sim1, sim2) = (1..2).map { SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1).buildSubscriptionInfo() }
        fun watched(tm: TelephonyManager): Any? {
            // Polls up to 250 times at 20 ms, about five seconds, because the callback may be
            // registered after setActiveSubscriptionInfos returns.
            repeat(250) { if (shadowOf(tm).lastTelephonyCallback == null) Thread.sleep(20) }
            return shadowOf(tm).lastTelephonyCallback
        }
        sims.setActiveSubscriptionInfos(sim1)
        val first = watched(one)
        assertNotNull(first)
        // SIM 2 is watched after SIM 1 in the same pass.
        sims.setActiveSubscriptionInfos(sim1, sim2)
        assertNotNull(watched(two))
        // assertSame shows that SIM 1's callback object was not replaced when the subscription
        // list changed.
        assertSame(first, shadowOf(one).lastTelephonyCallback)
    }

    @Test
    fun syncStoresTheClientsSelfDescription() {
        val a = paired(dry = false)
        a.send(Message(T.SYNC, JSONObject().put("codecs", JSONArray().put("opus"))
            .put("client", JSONObject().put("kind", "mac").put("name", "Work Mac"))))
        // The PING/PONG round trip ensures the earlier SYNC has been processed before its effects
        // are read.
        a.send(Message(T.PING, id = 1))
        a.await(T.PONG)
        // SYNC sets kind and codecs on the connection and stores the client name under the
        // central's key.
        assertEquals("mac", a.conn().kind)
        assertEquals(listOf("opus"), a.conn().codecs)
        assertEquals("Work Mac", app.keys.central(a.key)!!.name)
    }

    @Test
    fun extensionsAreOfferedAndEchoAnswersOverALiveLink() {
        val a = paired()
        // The echo extension is the first capability offered. The central answers with a caps
        // message naming it.
        val caps = a.await("caps")!!.b.getJSONArray("caps")
        assertEquals("x.tether.echo/1", caps.getString(0))
        a.send(Message("caps", JSONObject().put("caps", JSONArray().put("x.tether.echo/1"))))
        // A side thread answers the echo request, copying ts and setting re to its id. The
        // command's reply counts answers, so it can only report "answered 1" once this thread has
        // replied.
        val answering = Thread {
            val ping = a.await("x.tether.echo", 10) ?: return@Thread
            a.send(Message("x.tether.echo", JSONObject().put("ts", ping.b.getLong("ts")).put("via", "test"), re = ping.id))
        }.apply { start() }
        val out = Am.broadcast(app, mapOf("cmd" to "ext_echo"))!!
        answering.join()
        assertTrue(out, out.startsWith("sent 1, answered 1; rtt"))
    }

    @Test
    fun anIdleLinkIsWokenOnceThenClosed() {
        val a = paired()
        val c = a.conn()
        // Sixteen idle minutes pass the wake threshold, so one tick stamps wokeAt with the current
        // clock and leaves the link up.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        hub.tick()
        assertEquals(SystemClock.elapsedRealtime(), c.wokeAt)
        assertTrue(c.isUp)
        // Another 46 s without traffic after the wake closes it on the next tick. RulesTest puts
        // CLOSE at 45 000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46))
        hub.tick()
        assertFalse(c.isUp)
    }

    @Test
    fun debugCommandsForTheLinks() {
        val mac = paired(dry = false)
        mac.send(Message(T.SYNC, JSONObject().put("client", JSONObject().put("kind", "mac").put("name", "Mac"))))
        // Waiting for LISTS lets the SYNC take effect before the commands run.
        mac.await(T.LISTS)
        fun cmd(vararg kv: Pair<String, String>) = Am.broadcast(app, mapOf(*kv))!!
        val state = JSONObject(cmd("cmd" to "state"))
        assertEquals(0, state.getInt("calls"))
        assertTrue(state.getJSONObject("status").has("battery"))
        assertTrue(cmd("cmd" to "pair_code").startsWith("tether1:"))
        // only echoes the new only-kind, and kind "off" clears it to null.
        assertEquals("only=mac", cmd("cmd" to "only", "kind" to "mac"))
        assertEquals("only=null", cmd("cmd" to "only", "kind" to "off"))
        assertEquals("dry run on", cmd("cmd" to "dryrun_on"))
        assertTrue(hub.dry(mac.conn()))
        assertEquals("dry run off", cmd("cmd" to "dryrun_off"))
        assertEquals("x.tether.echo", JSONObject(cmd("cmd" to "ext")).getJSONArray("extensions").getJSONObject(0).getString("id"))
        assertTrue(cmd("cmd" to "linklog").contains("link up (New device, wire, paired)"))
        // drop closes the single link but keeps its key, whereas forget_kind removes the mac
        // central and reports none left.
        assertEquals("dropped 1", cmd("cmd" to "drop"))
        assertTrue(app.keys.isKnown(mac.key))
        assertEquals("removed 1 mac client(s); left: []", cmd("cmd" to "forget_kind", "kind" to "mac"))
    }

    @Test
    fun loopbackShakesHandsAndIsAnsweredPong() {
        // The loopback reply must report a successful handshake and a PONG answering id 5.
        val out = Am.broadcast(app, mapOf("cmd" to "loopback"))!!
        assertTrue(out, out.startsWith("handshake ok"))
        assertTrue(out, out.contains("pong(re=5)"))
    }
}
