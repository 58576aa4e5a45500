package app.tether.helper

/**
 * Keeps one redirect audio mode applied during a call, second by second, and
 * decides from what the downlink and the uplink check show whether to keep,
 * reassert or revert it.
 */
internal class RedirectGuard(val redirect: MicPath.Redirect, private val revertable: Boolean, speechCheck: Boolean) {
    enum class State(val wire: String) { STARTING("starting"), ON("on"), OFF("off") }
    enum class Action { NONE, APPLY, REASSERT, REVERT }

    /** One second of the call: downlink frames and their non-zero samples, the audio mode, the uplink window. */
    data class Second(val downFrames: Int, val downNonZero: Int, val mode: Int, val window: UplinkCheck.Window?)

    @Volatile var state = State.STARTING
        private set
    @Volatile var verdict: MicPath.Verdict? = null
        private set
    @Volatile var note = ""
        private set
    @Volatile var reasserts = 0
        private set
    val check: UplinkCheck? = if (speechCheck) UplinkCheck(mitigation = UplinkCheck.Mitigation.REDIRECT) else null

    fun second(s: Second): Action = TODO("The audio helper: CallAudio, RedirectGuard, ShellEnv, and its commands")

    fun uplinkUnavailable(reason: String): Unit = TODO("The audio helper: CallAudio, RedirectGuard, ShellEnv, and its commands")
}
