/*
 * Runs the helper's main class as its own process through the stub app_process script against a
 * private device directory. It checks the text or JSON that each command prints. Every run must
 * exit with status 0. Stderr is discarded, so a failing run shows only its stdout, as the
 * assertion message.
 */
package app.tether.helper

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The helper's commands as the phone's shell runs them, through the app_process stand-in. */
class HelperCommandTest {
    /**
     * The device root under target/, created with its data/local/tmp before any run. The helper is
     * given it through DEVICE, and its tmp through TMPDIR.
     */
    private val device = File("target/device").absoluteFile.also { File(it, "data/local/tmp").mkdirs() }

    private fun run(vararg args: String): String {
        val pb = ProcessBuilder(listOf("stubs/device/bin/app_process", "/", "app.tether.helper.HelperMain") + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // The helper's classes come from the built APK on CLASSPATH. The stub bin directory goes
        // first on PATH, so its tools take the place of the host's.
        pb.environment()["CLASSPATH"] = File("target/poltell-res.apk").absolutePath
        pb.environment()["PATH"] = File("stubs/device/bin").absolutePath + ":" + System.getenv("PATH")
        pb.environment()["DEVICE"] = device.path
        pb.environment()["TMPDIR"] = File(device, "data/local/tmp").path
        val p = pb.start()
        val out = p.inputStream.readBytes().decodeToString()
        // The output doubles as the failure message, so a nonzero exit shows what the helper
        // printed.
        assertEquals(out, 0, p.waitFor())
        return out
    }

    @Test
    fun probeAndSelftestPrintWhatThePhoneOffersAndWhatWorks() {
        val probe = JSONObject(run("probe"))
        // probe lists capture methods in order, and only the first three are compared.
        assertEquals(listOf("intercept", "voice_downlink", "voice_call"), (0 until 3).map { probe.getJSONArray("capture").getString(it) })
        val st = JSONObject(run("selftest"))
        val methods = st.getJSONArray("methods")
        // selftest reports one entry per method, keyed as "capture:<name>" with an ok flag, plus
        // the chosen method and the audio mode.
        val byName = (0 until methods.length()).associate { methods.getJSONObject(it).let { m -> m.getString("name") to m.getBoolean("ok") } }
        assertEquals(false, byName["capture:intercept"])
        assertEquals(true, byName["capture:voice_downlink"])
        assertEquals("voice_call", st.getString("chosen"))
        assertEquals("normal", st.getString("mode"))
    }

    @Test
    fun theOtherCommandsDoWhatTheySay() {
        // Deleted first so that the length check measures only this run's recording.
        val rec = File(device, "rec.pcm").apply { delete() }
        assertEquals("recorded 1 s via voice_downlink to ${rec.path}\n", run("record", "voice_downlink", "1", rec.path))
        assertEquals(32000L, rec.length())
        assertEquals("routed to default\n", run("tone", "voice_call", "1"))
        assertTrue(run("mode").startsWith("mode normal, call screening mode declared: false"))
        assertTrue(run("param", "vendor_key=1;").startsWith("vendor_key -> '"))
        assertEquals("silence mode: telecom\n", run("silence"))
        // net prints a status line and then a JSON state, which is parsed from after the first
        // newline.
        val net = run("net", "data", "on")
        assertTrue(net, net.startsWith("set data on: ok\n"))
        assertTrue(JSONObject(net.substringAfter('\n')).getBoolean("data"))
    }
}
