package app.tether.helper

import org.json.JSONObject

// Keeping the phone's own mic out of the call uplink: each redirect is an audio mode
// tried in ladder order, and a self-test decides whether it may be used again.
object MicPath {

    // One step of the ladder: the audio mode to set, the call mode it applies to, and
    // the lowest SDK that has it.
    enum class Redirect(val wire: String, val audioMode: Int, val callMode: Int, val minSdk: Int) {
        CALL_REDIRECT("call_redirect", Mode.CALL_REDIRECT, Mode.IN_CALL, 33),

        CALL_SCREENING("call_screening", Mode.CALL_SCREENING, Mode.IN_CALL, 33),

        COMMUNICATION_REDIRECT("communication_redirect", Mode.COMMUNICATION_REDIRECT,
            Mode.IN_COMMUNICATION, 33);

        companion object {
            fun of(wire: String?) = values().firstOrNull { it.wire == wire }

            // What is tried, for the mode the call audio is on, in order of preference.
            // CALL_SCREENING is only offered where screening is supported.
            fun ladder(callMode: Int, screeningSupported: Boolean): List<Redirect> = when (callMode) {
                // Modes other than IN_CALL and IN_COMMUNICATION get an empty ladder, so choose()
                // returns null for them.
                Mode.IN_CALL -> listOfNotNull(
                    CALL_REDIRECT, CALL_SCREENING.takeIf { screeningSupported })
                Mode.IN_COMMUNICATION -> listOf(COMMUNICATION_REDIRECT)
                else -> emptyList()
            }
        }
    }

    // Self-test verdicts. A usable one lets choose() pick the redirect again.
    enum class Verdict(val wire: String, val usable: Boolean) {
        OK("ok", true),                        // the mic left the uplink, or the tone reached
                                               // it in a room too quiet to hear the mic
        UNVERIFIED("unverified", true),         // the phone accepted the mode but the uplink
                                               // shows neither the mic nor the tone
        BREAKS_DOWNLINK("breaks-downlink", false),
        BREAKS_UPLINK("breaks-uplink", false),  // the tone didn't get into the uplink
        REFUSED("refused", false),              // the phone did not switch to the mode
        NO_EFFECT("no-effect", false);          // the mic is still in the uplink

        companion object {
            fun of(wire: String?) = values().firstOrNull { it.wire == wire }
        }
    }

    // Audio mode numbers, as AudioManager has them.
    object Mode {
        const val NORMAL = 0                              // AudioManager.MODE_NORMAL
        const val RINGTONE = 1                            // MODE_RINGTONE
        const val IN_CALL = 2                             // MODE_IN_CALL
        const val IN_COMMUNICATION = 3                    // MODE_IN_COMMUNICATION
        const val CALL_SCREENING = 4                      // MODE_CALL_SCREENING
        const val CALL_REDIRECT = 5                       // MODE_CALL_REDIRECT
        const val COMMUNICATION_REDIRECT = 6              // MODE_COMMUNICATION_REDIRECT

        // A mode we do not know is shown by its number.
        fun name(mode: Int) = when (mode) {
            NORMAL -> "normal"; RINGTONE -> "ringtone"; IN_CALL -> "in_call"
            IN_COMMUNICATION -> "in_communication"; CALL_SCREENING -> "call_screening"
            CALL_REDIRECT -> "call_redirect"; COMMUNICATION_REDIRECT -> "communication_redirect"
            else -> "mode$mode"
        }
    }

    // The user's stance on the phone mic. Only AUTO lets choose() pick a redirect.
    enum class Setting(val wire: String) {
        AUTO("auto"), MUTE("mute"), OPEN("open");

        companion object {
            /**
             * The legacy flag is read only when wire is null or unknown.
             */
            fun of(wire: String?, legacyMicMute: Boolean? = null) =
                values().firstOrNull { it.wire == wire }
                // An unknown wire falls back to the old boolean key: MUTE if it was
                // set, AUTO otherwise.
                ?: if (legacyMicMute == true) MUTE else AUTO
        }
    }

    // How far the mic floor must drop with the mode engaged (an RMS ratio, about 10 dB)
    // for the mic to count as gone from the uplink.
    const val ISOLATION = 3.16
    // Below this floor RMS the room is too quiet to judge the mic by.
    const val ROOM_RMS = 20.0

    fun memoryOf(o: JSONObject?): Map<Redirect, Verdict> {
        // With no stored memory, every redirect counts as untested.
        if (o == null) return emptyMap()
        val out = LinkedHashMap<Redirect, Verdict>()
        // Unknown redirects and verdicts are skipped.
        for (k in o.keys()) {
            val r = Redirect.of(k) ?: continue
            // The continue inside the assignment skips a verdict that is missing or unknown, so
            // that key gets no entry.
            out[r] = Verdict.of(o.optString(k)) ?: continue
        }
        return out
    }

    fun memoryJson(m: Map<Redirect, Verdict>): JSONObject = JSONObject().apply {
        // Only wire names are written, so memoryOf() reads them back to the same entries.
        m.forEach { (r, v) -> put(r.wire, v.wire) }
    }

    // The first redirect on the ladder that this SDK has and that no verdict has ruled out.
    fun choose(sdk: Int, setting: Setting, callMode: Int, inject: String?, screeningSupported: Boolean,
               memory: Map<Redirect, Verdict>): Redirect? {
        // A null inject, or any value other than "intercept", also gives no redirect.
        if (setting != Setting.AUTO || inject != "intercept") return null
        // A redirect with no verdict yet counts as usable, because null is not false, so untested
        // steps are tried.
        return Redirect.ladder(callMode, screeningSupported)
            .firstOrNull { sdk >= it.minSdk && memory[it]?.usable != false }
    }

    // Only a redirect without a verdict yet needs checking.
    fun wantSpeechCheck(v: Verdict?): Boolean = v == null

    // Suffix 0 is the measurement before the mode, 1 with the mode engaged.
    fun selftestVerdict(accepted: Boolean, downAlive0: Boolean, downAlive1: Boolean,
                        tone0: Boolean, tone1: Boolean, floor0: Double, floor1: Double): Pair<Verdict, String> = when {
        !accepted -> Verdict.REFUSED to "the phone did not switch to the mode"
        // A downlink that was already silent before the mode tells nothing, so it does not count
        // against the mode.
        downAlive0 && !downAlive1 -> Verdict.BREAKS_DOWNLINK to "the downlink went silent in the mode"
        tone0 && !tone1 -> Verdict.BREAKS_UPLINK to "the injected tone left the uplink in the mode"
        // Order matters: the refusal and breakage checks above run first, so a mode that silences
        // the downlink or drops the tone is never OK, however far the floor falls. With floor0 =
        // 40, floor1 must be at most 12.66 (40 / 3.16).
        floor0 >= ROOM_RMS && ISOLATION * floor1 <= floor0 -> Verdict.OK to "the phone's mic left the uplink"
        // The room is loud enough, but the floor fell by less than the ISOLATION ratio.
        floor0 >= ROOM_RMS -> Verdict.NO_EFFECT to "the phone's mic is still in the uplink"
        // Reached only when floor0 is below ROOM_RMS, a room too quiet to judge, so the tone alone
        // decides.
        tone1 -> Verdict.OK to
            "the injected tone reaches the uplink in the mode (room too quiet to hear the mic)"
        else -> Verdict.UNVERIFIED to
            "accepted; this phone's VOICE_UPLINK shows neither the mic nor the tone"
    }
}
