package app.tether.helper

/**
 * Keeps one redirect audio mode applied during a call, second by second, and
 * decides from what the downlink and the uplink check show whether to keep,
 * reassert or revert it, recording the verdict the self-test would give.
 * A guard that may not revert (the test line) keeps the mode whatever it finds.
 */
internal class RedirectGuard(val redirect: MicPath.Redirect, private val revertable: Boolean, speechCheck: Boolean) {
    enum class State(val wire: String) { WAITING("waiting"), ON("on"), OFF("off") }
    enum class Action { NONE, APPLY, REASSERT, REVERT }

    /** One second of the call: downlink frames and their non-zero samples, the audio mode, the uplink window. */
    data class Second(val downFrames: Int, val downNonZero: Int, val mode: Int, val window: UplinkCheck.Window?)

    @Volatile var state = State.WAITING
        private set
    @Volatile var verdict: MicPath.Verdict? = null
        private set
    @Volatile var note = ""
        private set
    @Volatile var reasserts = 0
        private set
    /** The speech check: does the uplink still carry the central's voice with the mode on? */
    val check: UplinkCheck? = if (speechCheck) UplinkCheck(mitigation = UplinkCheck.Mitigation.REDIRECT) else null

    private var downAlive = false
    private var silentDown = 0

    fun second(s: Second): Action {
        if (state == State.WAITING) {
            // The second before the mode is the downlink's reference.
            downAlive = s.downNonZero > 0
            state = State.ON
            note = "applying ${redirect.wire}"
            return Action.APPLY
        }
        if (state == State.OFF) {
            // Undone by the speech check: it goes on without the mode, to tell a broken uplink.
            s.window?.let { check?.window(it) }
            judgeCheck()
            return Action.NONE
        }
        if (s.mode != redirect.audioMode) {
            if (reasserts < MAX_REASSERTS) {
                reasserts++
                note = "the phone left ${redirect.wire} for ${MicPath.Mode.name(s.mode)}"
                return Action.REASSERT
            }
            return revert(MicPath.Verdict.REFUSED, "the phone did not stay in ${redirect.wire}")
        }
        silentDown = if (downAlive && s.downFrames > 0 && s.downNonZero == 0) silentDown + 1 else 0
        if (silentDown >= SILENT_DOWN_S) return revert(MicPath.Verdict.BREAKS_DOWNLINK, "the downlink went silent in ${redirect.wire}")
        val c = check
        if (c != null && s.window != null && c.window(s.window) == UplinkCheck.Action.UNMUTE) return revert(null, c.note)
        judgeCheck()
        return Action.NONE
    }

    /** The speech check's end decides the verdict, unless one is already recorded. */
    private fun judgeCheck() {
        val c = check ?: return
        if (!c.done || verdict != null) return
        verdict = when (c.state) {
            UplinkCheck.State.OK -> MicPath.Verdict.OK
            UplinkCheck.State.FIXED -> MicPath.Verdict.BREAKS_UPLINK
            else -> MicPath.Verdict.UNVERIFIED
        }
        note = c.note
    }

    private fun revert(v: MicPath.Verdict?, why: String): Action {
        if (v != null) verdict = v
        note = why
        if (!revertable) return Action.NONE
        state = State.OFF
        return Action.REVERT
    }

    /** The uplink cannot be captured: the speech check ends unverified. */
    fun uplinkUnavailable(reason: String) {
        check?.fail(reason)
        note = reason
        judgeCheck()
    }

    companion object {
        const val MAX_REASSERTS = 3
        const val SILENT_DOWN_S = 3
    }
}
