/*
 * Feeds RedirectGuard one Second at a time. Each Second carries the audio mode seen, a nonzero
 * count, and an optional uplink window. The test checks the Action the guard asks for, its State
 * and its Verdict. revertable decides whether the guard may give up the redirect, and speechCheck
 * decides whether uplink windows judge the mode.
 */
package app.tether.helper

import app.tether.helper.MicPath.Redirect
import app.tether.helper.MicPath.Verdict
import app.tether.helper.RedirectGuard.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RedirectGuardTest {
    /**
     * The mode the redirect should hold. Seconds default to it, and IN_CALL stands for the phone
     * having left it.
     */
    private val mode = Redirect.CALL_REDIRECT.audioMode
    private val speech = UplinkCheck.Window(30, 1000.0, 150.0)
    private val silent = UplinkCheck.Window(30, 1000.0, 5.0)
    private fun sec(window: UplinkCheck.Window? = null, m: Int = mode, nonZero: Int = 100) = RedirectGuard.Second(50, nonZero, m, window)

    @Test
    fun appliesThenReassertsAndRevertsAPhoneThatWillNotStay() {
        val g = RedirectGuard(Redirect.CALL_REDIRECT, revertable = true, speechCheck = false)
        // Seeing IN_CALL first, the guard applies the redirect and turns ON. A second in the
        // expected mode then needs nothing.
        assertEquals(Action.APPLY, g.second(sec(m = MicPath.Mode.IN_CALL)))
        assertEquals(RedirectGuard.State.ON, g.state)
        assertEquals(Action.NONE, g.second(sec()))
        // Three reasserts in a row are allowed. A fourth second still in IN_CALL reverts, records
        // REFUSED and turns the guard OFF.
        repeat(3) { assertEquals(Action.REASSERT, g.second(sec(m = MicPath.Mode.IN_CALL))) }
        assertEquals(Action.REVERT, g.second(sec(m = MicPath.Mode.IN_CALL)))
        assertEquals(Verdict.REFUSED, g.verdict)
        assertEquals(RedirectGuard.State.OFF, g.state)
    }

    @Test
    fun aSilencedDownlinkIsRevertedButNotOnTheTestLine() {
        val g = RedirectGuard(Redirect.CALL_REDIRECT, revertable = true, speechCheck = false)
        g.second(sec())
        // Two seconds with a zero count pass, and the third reverts with BREAKS_DOWNLINK. With
        // revertable false, the verdict is the same, but the guard never reverts and stays ON.
        assertEquals(listOf(Action.NONE, Action.NONE, Action.REVERT), List(3) { g.second(sec(nonZero = 0)) })
        assertEquals(Verdict.BREAKS_DOWNLINK, g.verdict)
        val test = RedirectGuard(Redirect.CALL_REDIRECT, revertable = false, speechCheck = false)
        test.second(sec())
        repeat(3) { assertEquals(Action.NONE, test.second(sec(nonZero = 0))) }
        assertEquals(Verdict.BREAKS_DOWNLINK, test.verdict)
        assertEquals(RedirectGuard.State.ON, test.state)
    }

    @Test
    fun theSpeechCheckJudgesTheMode() {
        val ok = RedirectGuard(Redirect.CALL_REDIRECT, revertable = true, speechCheck = true)
        ok.second(sec())
        repeat(3) { ok.second(sec(speech)) }
        assertEquals(Verdict.OK, ok.verdict)

        val broken = RedirectGuard(Redirect.CALL_REDIRECT, revertable = true, speechCheck = true)
        broken.second(sec())
        // With the speech check on, four silent windows revert with no verdict yet. Speech heard
        // afterwards in IN_CALL then blames the mode with BREAKS_UPLINK.
        assertEquals(listOf(Action.NONE, Action.NONE, Action.NONE, Action.REVERT), List(4) { broken.second(sec(silent)) })
        assertNull(broken.verdict)
        repeat(3) { broken.second(sec(speech, m = MicPath.Mode.IN_CALL)) }
        assertEquals(Verdict.BREAKS_UPLINK, broken.verdict)

        val deaf = RedirectGuard(Redirect.CALL_REDIRECT, revertable = true, speechCheck = true)
        // With no uplink to measure, the verdict is UNVERIFIED at once.
        deaf.uplinkUnavailable("no voice_uplink")
        assertEquals(Verdict.UNVERIFIED, deaf.verdict)
    }
}
