/*
 * Runs end-to-end call tests on the Robolectric host. Test centrals pair with the app's hub over
 * in-memory transports, and a test connection service rings calls in or a SIM line places them.
 * Each test sends link messages and waits for replies and call.state updates. The main looper is
 * idled by hand so that telecom callbacks run. After each test the current test call is ended and
 * dry-run is cleared. Audio tests start the in-process helper first.
 */
package app.tether.link

import android.content.Intent
import android.os.Looper
import app.tether.PolTellApp
import app.tether.core.AudioFrame
import app.tether.core.Message
import app.tether.core.T
import app.tether.helper.InProcessHelper
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.host.Am
import app.tether.host.HostRunner
import app.tether.host.Hosts
import app.tether.telecom.CallRegistry
import app.tether.telecom.TestConnectionService
import app.tether.ui.CallActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp

    @Before fun hosts() = Hosts.install(app)
    /**
     * Ends any call left by the test and clears dry-run, so neither carries into the next test.
     */
    @After fun hangUp() { TestConnectionService.endCurrent(); Hub.setDryRun(false) }

    /**
     * Pairs with a fresh pairing code and syncs with very high SMS and call watermarks and the
     * current contacts version. It then waits for LISTS, so each test starts from a synced link.
     * The codec list is what this central offers.
     */
    private fun central(name: String, dry: Boolean = false, codecs: List<String> = listOf("opus", "pcmu")) = Central(app, dry).also {
        assertEquals(null, it.connect(app.keys.openPairing().token))
        it.send(Message(T.SYNC, JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
            .put("contacts", app.contacts.version()).put("codecs", JSONArray(codecs))
            .put("client", JSONObject().put("kind", "mac").put("name", name))))
        it.await(T.LISTS)
    }

    /** The next call.state of [state] that [c] hears. */
    private fun Central.state(state: String): JSONObject =
        generateSequence { await(T.CALL_STATE) }.map { it.b }.first { it.getString("state") == state }

    /**
     * Rings a test call in, then polls the registry up to 100 times, idling the main looper in
     * between, and returns the first call's cid.
     */
    private fun ring(): String {
        TestConnectionService.ringIn(app, "5550100")
        shadowOf(Looper.getMainLooper()).idle()
        repeat(100) { CallRegistry.list().firstOrNull()?.let { return it.cid }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error("no call")
    }

    @Test
    fun callStateReachesEveryTargetAndTheOneWithoutTheAudioHearsWhere() {
        val a = central("Mac A"); val b = central("Mac B")
        val cid = ring()
        // Both centrals hear the ring. After A answers, B's active state reports the call as
        // elsewhere, at A's client name.
        assertEquals(cid, a.state("ringing").getString("cid"))
        b.state("ringing")
        a.send(Message(T.CALL_ANSWER, JSONObject().put("cid", cid)))
        a.state("active")
        val seen = b.state("active")
        assertTrue(seen.getBoolean("elsewhere"))
        assertEquals("Mac A", seen.getString("where"))
        // CALL_LIST with id 3 lists the single call under its cid.
        val list = a.also { it.send(Message(T.CALL_LIST, id = 3)) }.await(T.CALL_LIST)!!
        assertEquals(cid, list.b.getJSONArray("calls").getJSONObject(0).getString("cid"))
        // B, which does not carry the audio, may still end the call.
        b.send(Message(T.CALL_END, JSONObject().put("cid", cid)))
        b.state("ended")
    }

    @Test
    fun callControlsActOnTheCallAndADryLinkTouchesOnlyTestCalls() {
        val a = central("Mac")
        val cid = ring()
        a.send(Message(T.CALL_ANSWER, JSONObject().put("cid", cid)))
        a.state("active")
        a.send(Message(T.CALL_HOLD, JSONObject().put("cid", cid).put("on", true)))
        a.state("holding")
        a.send(Message(T.CALL_HOLD, JSONObject().put("cid", cid).put("on", false)))
        a.state("active")
        // Mute has no reply, so a PING round trip and a looper idle make sure it was handled
        // before the registry is read.
        a.send(Message(T.CALL_MUTE, JSONObject().put("on", true)))
        a.send(Message(T.PING, id = 1)); a.await(T.PONG)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CallRegistry.isMuted())

        val dry = central("Dry", dry = true)
        // A dry link is refused a cid that is not a test call, with error code "dry". Ending the
        // rung-in test call is still allowed.
        dry.send(Message(T.CALL_REJECT, JSONObject().put("cid", "not-a-test-call"), id = 4))
        assertEquals("dry", dry.await(T.ERROR)!!.b.getString("code"))
        dry.send(Message(T.CALL_END, JSONObject().put("cid", cid), id = 5))
        dry.state("ended")
    }

    @Test
    fun aCentralPlacesACallOnTheSimLineHoldsSendsToneAndEndsIt() {
        val a = central("Mac")
        // A blank number gets the reply "empty number". A real number answers ok with re equal to
        // the request id 2.
        val empty = a.also { it.send(Message(T.CALL_DIAL, JSONObject().put("num", " "), id = 1)) }.await(T.CALL_DIALED)!!
        assertEquals("empty number", empty.b.getString("err"))
        val dial = a.also { it.send(Message(T.CALL_DIAL, JSONObject().put("num", "+15550100"), id = 2)) }.await(T.CALL_DIALED)!!
        assertTrue(dial.b.getBoolean("ok"))
        assertEquals(2, dial.re)
        // await drops messages of other types, so the dialing state must come after audio.start
        // for the next wait to find it.
        assertNotNull(a.await(T.AUDIO_START))
        val cid = a.state("dialing").getString("cid")
        // Moving the main looper's clock on by one second lets the SIM line turn the call active.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        a.state("active")
        a.send(Message(T.CALL_HOLD, JSONObject().put("cid", cid).put("on", true)))
        a.state("holding")
        a.send(Message(T.CALL_DTMF, JSONObject().put("cid", cid).put("d", "5")))
        a.send(Message(T.CALL_END, JSONObject().put("cid", cid)))
        a.state("ended")
        // The DTMF digit shows only in the SimLine log, and the call list is empty once the call
        // has ended.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("SimLine").any { it.msg == "DTMF 5" })
        assertEquals(0, a.also { it.send(Message(T.CALL_LIST, id = 3)) }.await(T.CALL_LIST)!!.b.getJSONArray("calls").length())
    }

    @Test
    fun callAudioFlowsBothWaysAndMovesWhenAnotherLinkTakesIt() {
        InProcessHelper.serve(app)
        // A offers opus first and B offers only pcmu, so A's stream starts as opus and B's as pcmu
        // after the take.
        val a = central("Mac A"); val b = central("Mac B", codecs = listOf("pcmu"))
        val cid = ring()
        a.send(Message(T.CALL_ANSWER, JSONObject().put("cid", cid)))
        val start = a.await(T.AUDIO_START)!!
        assertEquals("opus", start.b.getString("codec"))
        // Up to 200 polls, 20 ms apart, collect at least ten downlink records, which next() sets
        // aside from messages.
        repeat(200) { if (a.audio.size >= 10) return@repeat; a.next(0); Thread.sleep(20) }
        assertTrue(a.audio.size >= 10)
        val down = AudioFrame.parse(a.audio.first())!!
        // Sends the first downlink payload back on channel 1 with sequence 7 and then 10. The hub
        // counts 2 uplink frames and 2 lost, for the gap of 8 and 9.
        a.pipe.toPeer(a.session.seal(1, AudioFrame(down.codec, 7, down.payload).encoded()))
        a.pipe.toPeer(a.session.seal(1, AudioFrame(down.codec, 10, down.payload).encoded()))
        val audio = app.hub.audio
        assertEquals(2L, audio.upFrames)
        assertEquals(2, audio.upLost)
        assertTrue(audio.echoCount >= 1)

        // CALL_TAKE from B stops A's audio and starts it on B's connection. Ending the call stops
        // the stream, and the stats still report the two uplink frames.
        b.send(Message(T.CALL_TAKE, JSONObject().put("cid", cid)))
        assertNotNull(a.await(T.AUDIO_STOP))
        assertEquals("pcmu", b.await(T.AUDIO_START)!!.b.getString("codec"))
        assertTrue(b.conn() === audio.target)
        b.send(Message(T.CALL_END, JSONObject().put("cid", cid)))
        assertNotNull(b.await(T.AUDIO_STOP))
        assertFalse(audio.running)
        b.send(Message(T.AUDIO_STATS, id = 9))
        assertEquals(2, b.await(T.AUDIO_STATS)!!.b.getInt("upFrames"))
    }

    @Test
    fun micSettingsPersistReachTheHelperAndItsFindingsAreRemembered() {
        val h = InProcessHelper.serve(app)
        val audio = app.hub.audio
        // The setting is written directly. The helper's callbacks are then invoked by hand with a
        // locally muted state and a no-effect redirect finding, and both must land in the audio
        // memory.
        audio.mic = MicPath.Setting.MUTE
        audio.micSetting = true
        assertEquals(MicPath.Setting.MUTE, audio.mic)
        h.onUplink!!(JSONObject().put("state", "muted-locally-fixed").put("for", "mute"))
        assertEquals(LocalMutes.Memory.BREAKS_UPLINK, audio.memory())
        h.onMic!!(JSONObject().put("mode", "call_redirect").put("verdict", "no-effect"))
        assertEquals(MicPath.Verdict.NO_EFFECT, audio.redirectMemory()[MicPath.Redirect.CALL_REDIRECT])
        // Expects "running" while the bridge is connected and "stopped" otherwise.
        assertEquals("stopped".takeIf { !h.connected } ?: "running", audio.helperStatus().getString("state"))
        // The mic broadcast echoes the setting, the redirect memory as JSON, and the mute memory
        // string.
        val out = Am.broadcast(app, mapOf("cmd" to "mic", "on" to "open"))!!
        assertTrue(out, out.startsWith("mic=open redirect={\"call_redirect\":\"no-effect\"} mute=muted-locally-fixed"))
        assertTrue(Am.broadcast(app, mapOf("cmd" to "mic_mute", "on" to "off"))!!.startsWith("micMute=false"))
    }

    @Test
    fun callActivityAnswersFromTheNotificationAndEnds() {
        val cid = ring()
        // Opens the call screen with the extras the notification's answer action carries, then
        // idles until the call is active.
        val screen = Robolectric.buildActivity(CallActivity::class.java,
            Intent(app, CallActivity::class.java).putExtra("action", "answer").putExtra("cid", cid)).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("active", CallRegistry.list().single().state)
        // The screen is recreated before its texts are read, and the buttons are pressed by their
        // labels.
        screen.recreate()
        val texts = Am.texts(screen.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Tether test", "active", "End", "Mute", "Speaker")))
        fun press(label: String) = Am.press(screen.window.decorView, label)
        press("Mute")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CallRegistry.isMuted())
        press("End")
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(CallRegistry.list().isEmpty())
    }

    @Test
    fun debugLoopbacksRunTheCallThroughTheHub() {
        InProcessHelper.serve(app)
        // A declined loopback passes through ringing and then ended. The regex 25\d lets an
        // answered one move 250 to 259 frames each way with codec 1, and the hub's audio_stats
        // must agree.
        val decline = Am.broadcast(app, mapOf("cmd" to "loopback_call", "mode" to "decline"))!!
        assertTrue(decline, decline.contains("states=[ringing, ended]"))
        val answer = Am.broadcast(app, mapOf("cmd" to "loopback_call"))!!
        assertTrue(answer, Regex("""states=\[ringing, active, ended] downFrames=25\d upFrames=25\d codec=1""").containsMatchIn(answer))
        assertTrue(Regex("""^hub: down=25\d up=25\d""").containsMatchIn(Am.broadcast(app, mapOf("cmd" to "audio_stats"))!!))
        // In the handover, B receives audio.start and an active state, and A receives audio.stop
        // and an active state marked at "Test B".
        val handover = Am.broadcast(app, mapOf("cmd" to "loopback_handover"))!!
        assertTrue(handover, handover.contains("B=[audio.start, state:active"))
        assertTrue(handover, handover.contains("A=[audio.stop, state:active@Test B]"))
        assertEquals("reset", Am.broadcast(app, mapOf("cmd" to "audio_reset")))
        assertEquals("inject_ms=60", Am.broadcast(app, mapOf("cmd" to "inject_ms", "ms" to "60")))
        assertTrue(Am.broadcast(app, mapOf("cmd" to "probe"))!!.contains("\"capture\""))
    }
}
