/*
 * Runs the helper's server inside the test process, connects the app's HelperBridge to it, and
 * drives one whole stream. The stream goes through hello, start, downlink callbacks, uplink tones,
 * and stop with stats, then one-off requests for probe, net and a local mute. until() polls a
 * condition every 20 ms for up to 300 tries, then fails with "timed out".
 */
package app.tether.helper

import app.tether.PolTellApp
import app.tether.audio.HelperBridge
import app.tether.host.HostRunner
import app.tether.host.Hosts
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class HelperServeTest {
    private val app = RuntimeEnvironment.getApplication() as PolTellApp

    private fun serve(): HelperBridge { Hosts.install(app); return InProcessHelper.serve(app) }

    private fun until(what: () -> Boolean) { repeat(300) { if (what()) return; Thread.sleep(20) }; error("timed out") }

    @Test
    fun serveStreamsTheCallsAudioAndReportsWhatItOpened() {
        val b = serve()
        // The hello JSON must carry the helper's own VERSION.
        assertEquals(HelperMain.VERSION, b.hello!!.getInt("version"))
        val down = AtomicInteger()
        b.onDown = { down.incrementAndGet() }
        assertTrue(b.start(16000))
        // Waits for both an info report and at least ten downlink callbacks before reading what
        // was opened.
        until { b.lastInfo != null && down.get() >= 10 }
        val info = b.lastInfo!!
        assertEquals("voice_downlink", info.getString("capture"))
        assertEquals("voice_call", info.getString("inject"))
        // Twenty 320-sample tone frames, each starting at the previous one's offset, so that the
        // stats after stop show uplink frames.
        repeat(20) { b.up(CallAudio.tone(800.0, 16000, 320, it * 320)) }
        assertTrue(b.stop())
        until { b.lastStats != null }
        assertTrue(b.lastStats!!.getInt("uplinkFrames") > 0)
        assertNotNull(b.request("probe")!!.getJSONArray("capture"))
        val net = b.net()!!
        assertTrue(net.has("airplane"))
        assertTrue(b.local("mute", true, true, JSONObject()))
    }
}
