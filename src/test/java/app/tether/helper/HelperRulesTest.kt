/*
 * Checks the helper's decision rules with fixed numbers, with no process or device involved.
 * MicPath picks a call redirect and judges self-tests. LocalMutes plans local mutes and names how
 * silent the phone side is. UplinkCheck steps through loudness windows, and UplinkBuffer trims
 * overflow and backlog. HelperAuth proves a shared token in both directions over in-memory pipes.
 */
package app.tether.helper

import app.tether.helper.MicPath.Redirect
import app.tether.helper.MicPath.Setting
import app.tether.helper.MicPath.Verdict
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HelperRulesTest {
    @Test
    fun micPathChoosesTheFirstUsableRedirectAndJudgesSelfTests() {
        val inCall = MicPath.Mode.IN_CALL
        // With no memory, AUTO in a call on API 33 with intercept capture picks CALL_REDIRECT.
        // Once CALL_REDIRECT is remembered as NO_EFFECT, the choice moves on to CALL_SCREENING.
        assertEquals(Redirect.CALL_REDIRECT, MicPath.choose(33, Setting.AUTO, inCall, "intercept", true, emptyMap()))
        assertEquals(Redirect.CALL_SCREENING, MicPath.choose(33, Setting.AUTO, inCall, "intercept", true,
            mapOf(Redirect.CALL_REDIRECT to Verdict.NO_EFFECT)))
        // With the fifth argument false and CALL_REDIRECT remembered as REFUSED, nothing is
        // chosen.
        assertNull(MicPath.choose(33, Setting.AUTO, inCall, "intercept", false, mapOf(Redirect.CALL_REDIRECT to Verdict.REFUSED)))
        // Each of these gives null: API 32, the MUTE setting, and a capture other than
        // "intercept".
        assertNull(MicPath.choose(32, Setting.AUTO, inCall, "intercept", true, emptyMap()))
        assertNull(MicPath.choose(33, Setting.MUTE, inCall, "intercept", true, emptyMap()))
        assertNull(MicPath.choose(33, Setting.AUTO, inCall, "track", true, emptyMap()))
        // Each flag case maps to one verdict. The first flag false gives REFUSED, the third false
        // gives BREAKS_DOWNLINK, and the fifth false gives BREAKS_UPLINK.
        assertEquals(Verdict.REFUSED, MicPath.selftestVerdict(false, true, true, true, true, 50.0, 5.0).first)
        assertEquals(Verdict.BREAKS_DOWNLINK, MicPath.selftestVerdict(true, true, false, true, true, 50.0, 5.0).first)
        assertEquals(Verdict.BREAKS_UPLINK, MicPath.selftestVerdict(true, true, true, true, false, 50.0, 5.0).first)
        // With all flags true, the two levels decide the verdict. A first level of 40.0 with a
        // second of 12.6 is OK, but with 13.0 it is NO_EFFECT, so the cut-off lies between those
        // second values.
        assertEquals(Verdict.OK, MicPath.selftestVerdict(true, true, true, true, true, 40.0, 12.6).first)
        assertEquals(Verdict.NO_EFFECT, MicPath.selftestVerdict(true, true, true, true, true, 40.0, 13.0).first)
        // With the last two flags false, the verdict is UNVERIFIED whatever the levels.
        assertEquals(Verdict.UNVERIFIED, MicPath.selftestVerdict(true, true, true, false, false, 10.0, 10.0).first)
        val mem = mapOf(Redirect.CALL_SCREENING to Verdict.OK)
        // memoryJson and memoryOf must round-trip a redirect memory map unchanged.
        assertEquals(mem, MicPath.memoryOf(MicPath.memoryJson(mem)))
        // An unknown setting name falls back to MUTE when the legacy mic-mute flag is on.
        assertEquals(Setting.MUTE, Setting.of("bogus", legacyMicMute = true))
    }

    @Test
    fun localMutesFollowTheDeviceAndTheMemory() {
        // VENDOR silence with both flags plans (true, false, true), and TELECOM with the last flag
        // false plans (false, true, false). A false second argument gives NONE.
        assertEquals(LocalMutes.Plan(true, false, true), LocalMutes.plan(CallAudio.Silence.VENDOR, true, true))
        assertEquals(LocalMutes.Plan(false, true, false), LocalMutes.plan(CallAudio.Silence.TELECOM, true, false))
        assertEquals(LocalMutes.Plan.NONE, LocalMutes.plan(CallAudio.Silence.VENDOR, false, true))
        // Once the memory says BREAKS_UPLINK, no mic mute is wanted. Once it says OK, no check is
        // wanted.
        assertFalse(LocalMutes.wantMicMute(true, LocalMutes.Memory.BREAKS_UPLINK))
        assertFalse(LocalMutes.wantCheck(LocalMutes.Memory.OK))
        // With nothing muted, "redirected" makes the result "full". Otherwise ok picks between
        // "earpiece" and "none".
        assertEquals("full", LocalMutes.silent(LocalMutes.Plan.NONE, ok = false, redirected = true))
        assertEquals("none", LocalMutes.silent(LocalMutes.Plan.NONE, ok = false))
        assertEquals("earpiece", LocalMutes.silent(LocalMutes.Plan.NONE, ok = true))
        // The stored string "muted-locally-fixed" parses as BREAKS_UPLINK.
        assertEquals(LocalMutes.Memory.BREAKS_UPLINK, LocalMutes.Memory.of("muted-locally-fixed"))
    }

    @Test
    fun uplinkCheckPassesALiveUplinkAndUndoesASilentMute() {
        // These windows differ only in their last value, 150.0 against 5.0, which is what
        // separates speech from silence here.
        val speech = UplinkCheck.Window(30, 1000.0, 150.0)
        val silent = UplinkCheck.Window(30, 1000.0, 5.0)
        val live = UplinkCheck()
        repeat(3) { live.window(speech) }
        assertEquals(UplinkCheck.State.OK, live.state)

        val muted = UplinkCheck()
        // Three silent windows ask for nothing, and the fourth asks for UNMUTE. Speech after that
        // ends in the FIXED state.
        val actions = (1..4).map { muted.window(silent) }
        assertEquals(listOf(UplinkCheck.Action.NONE, UplinkCheck.Action.NONE, UplinkCheck.Action.NONE, UplinkCheck.Action.UNMUTE), actions)
        repeat(3) { muted.window(speech) }
        assertEquals(UplinkCheck.State.FIXED, muted.state)

        val quiet = UplinkCheck()
        // Windows whose first value is 3 do not finish the check even after ten of them. fail()
        // then leaves the check UNVERIFIED and flagged as failed.
        repeat(10) { quiet.window(UplinkCheck.Window(3, 1000.0, 5.0)) }
        assertFalse(quiet.done)
        quiet.fail("capture gone")
        assertEquals(UplinkCheck.State.UNVERIFIED, quiet.state)
        assertTrue(quiet.failed)
    }

    @Test
    fun uplinkBufferDropsTheOldestAndCutsQuietBacklog() {
        // Three 320-sample frames into a 640-sample capacity: one frame's overflow is counted, and
        // the size stays at capacity.
        val b = UplinkBuffer(frame = 320, rate = 16000, capacity = 640)
        repeat(3) { b.push(ShortArray(320) { 1000 }) }
        assertEquals(1, b.overflowFrames)
        assertEquals(640, b.size)

        val q = UplinkBuffer()
        var t = 0L
        // Ten 1000-valued frames with timestamps 20_000_000 apart and a third argument of 2000.
        // The first poll returns a frame trimmed to 310..320 samples.
        repeat(10) { t += 20_000_000; q.push(ShortArray(320) { 1000 }, t, 2000) }
        val out = q.poll()!!
        assertTrue(out.size in 310..320)
        // A zero frame joins the backlog. After nine more polls, quiet audio must have been cut or
        // something compressed.
        q.push(ShortArray(320), t + 20_000_000, 2000)
        repeat(9) { q.poll() }
        assertTrue(q.quietCut + q.compressed > 0)
    }

    @Test
    fun helperAuthProvesTheTokenBothWays() {
        // The helper's verify runs on its own thread and the app's authenticate runs on this one,
        // joined by two 4096-byte pipes. Each side passes its own 16-byte array.
        fun run(appToken: String): Boolean {
            val toHelper = PipedOutputStream(); val helperIn = DataInputStream(PipedInputStream(toHelper, 4096))
            val toApp = PipedOutputStream(); val appIn = DataInputStream(PipedInputStream(toApp, 4096))
            var proof: ByteArray? = null
            val helper = Thread {
                proof = runCatching { HelperAuth.helperVerify(helperIn, DataOutputStream(toApp), "secret", ByteArray(16) { 1 }) }.getOrNull()
                // Without a proof, the helper closes its output, so the app side ends on a read
                // failure instead of waiting for bytes.
                proof?.let { HelperAuth.writeProof(DataOutputStream(toApp), it) } ?: toApp.close()
            }.apply { start() }
            val ok = runCatching { HelperAuth.appAuthenticate(appIn, DataOutputStream(toHelper), appToken, ByteArray(16) { 2 }) }.getOrDefault(false)
            helper.join()
            // A proof must exist only for the matching token, and the app's result is true only in
            // that case.
            if (appToken == "secret") assertNotNull(proof) else assertNull(proof)
            return ok
        }
        assertTrue(run("secret"))
        assertFalse(run("guess"))
    }
}
