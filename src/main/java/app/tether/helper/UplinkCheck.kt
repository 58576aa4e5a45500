package app.tether.helper

/**
 * Decides from measurement windows whether the uplink carries the iPhone's
 * voice while [mitigation] is in place.
 *
 * Only windows with at least [SPEAKING_FRAMES] speech frames count. A window
 * is alive when the uplink level reaches [ALIVE_RMS] or [ALIVE_SHARE] of the
 * speech level. [ALIVE_WINDOWS] alive windows end the check as OK (or FIXED
 * after an unmute); [SILENT_WINDOWS] quiet windows first ask to undo the
 * mitigation, and if the uplink stays silent without it too, the check ends
 * unverified. After [maxWindows] windows without an answer it ends unverified.
 */
internal class UplinkCheck(
    private val maxWindows: Int = 90,
    // The mitigation in place during the check; named in the result notes.
    val mitigation: Mitigation = Mitigation.MUTE,
) {
    enum class Action { NONE, UNMUTE }
    /**
     * The wire strings are the external form of each state.
     */
    enum class State(val wire: String) {
        CHECKING("checking"), OK("ok"), FIXED("muted-locally-fixed"), UNVERIFIED("unverified")
    }
    enum class Mitigation(val wire: String, val text: String) {
        MUTE("mute", "the phone's mic muted"),
        REDIRECT("redirect", "the redirect audio mode"),
    }
    /** One measurement window. */
    data class Window(
        val speechFrames: Int,
        val speechRms: Double,
        val uplinkRms: Double,
    )

    @Volatile var state: State = State.CHECKING
        private set

    /** True once the check has asked to undo the mitigation. */
    @Volatile var unmuted: Boolean = false
        private set
    @Volatile var note: String = ""
        private set
    @Volatile var failed: Boolean = false
        private set
    val done get() = state != State.CHECKING

    private var windows = 0
    private var alive = 0
    private var quiet = 0
    // The first window after the start or after an unmute is ignored.
    private var skip = 1

    fun window(w: Window): Action {
        // Once finished, later windows change nothing and ask for no action.
        if (done) return Action.NONE
        windows++
        if (windows > maxWindows) {
            finish(State.UNVERIFIED,
                "no clear answer in $maxWindows s (the iPhone said little)")
            return Action.NONE
        }
        if (skip > 0) { skip--; return Action.NONE }
        // Only windows with enough iPhone speech count.
        if (w.speechFrames < SPEAKING_FRAMES) return Action.NONE
        // The threshold is the larger of 40 and 10% of the speech level: speech 1000 gives 100,
        // speech 300 gives 40.
        if (w.uplinkRms >= maxOf(ALIVE_RMS, w.speechRms * ALIVE_SHARE)) alive++
        else quiet++
        if (alive >= ALIVE_WINDOWS) {
            finish(
                if (unmuted) State.FIXED else State.OK,
                if (unmuted) "the uplink was silent with ${mitigation.text} and hears the iPhone without it"
                else "the uplink hears the iPhone with ${mitigation.text}",
            )
        } else if (quiet >= SILENT_WINDOWS) {
            if (!unmuted) {
                // Undo the mitigation, then keep watching with fresh counts.
                unmuted = true
                alive = 0
                quiet = 0
                skip = 1
                note = "the uplink stayed silent for $SILENT_WINDOWS s " +
                    "of iPhone speech with ${mitigation.text}: undone"
                // The caller must undo the mitigation; a second silent run ends the check
                // unverified.
                return Action.UNMUTE
            }
            finish(
                State.UNVERIFIED,
                "the uplink capture stays silent without ${mitigation.text} too: " +
                    "this phone's VOICE_UPLINK does not show the injected voice",
            )
        }
        return Action.NONE
    }

    /** Ends a running check as unverified with [reason]. */
    fun fail(reason: String) {
        // Has no effect once finished, so failed is only set on checks still running.
        if (!done) {
            failed = true
            finish(State.UNVERIFIED, reason)
        }
    }

    private fun finish(s: State, why: String) {
        state = s
        note = why
    }

    companion object {
        const val ALIVE_RMS = 40.0
        const val SILENT_WINDOWS = 3
        const val ALIVE_WINDOWS = 2
        const val SPEAKING_FRAMES = 15
        const val ALIVE_SHARE = 0.10
        const val SPEECH_RMS = 300.0
    }
}
