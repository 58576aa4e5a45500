package app.tether.helper

/** Which local mutes a placed call applies, decided from the recorded mute finding and the
 *  mic-mute setting. Pure — callers apply the decision. */
object LocalMutes {
    /** The device's recorded mute finding. */
    enum class Memory(val wire: String) {
        /**
         * of matches these strings exactly; changing one makes earlier recorded findings read back
         * as null.
         */
        BREAKS_UPLINK("muted-locally-fixed"),
        OK("ok");

        companion object {
            /**
             * Unknown or null strings give null, which wantCheck treats as needing a check.
             */
            fun of(wire: String?): Memory? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Everything one call mutes. */
    data class Plan(val vendorMic: Boolean, val telecomMic: Boolean, val check: Boolean) {
        /** Whether either mic mute is planned. */
        val micMuted: Boolean get() = vendorMic || telecomMic
        companion object {
            /**
             * plan returns this whenever the mic is not muted, so the check argument is dropped
             * too.
             */
            val NONE = Plan(vendorMic = false, telecomMic = false, check = false)
        }
    }

    /** A recorded finding that muting breaks the uplink overrides the setting. */
    fun wantMicMute(setting: Boolean, memory: Memory?): Boolean =
        setting && memory != Memory.BREAKS_UPLINK

    /** Anything but a recorded OK gets the mute checked. */
    fun wantCheck(memory: Memory?): Boolean = memory != Memory.OK

    /** The vendor mic mute when the device has vendor mic keys, the telecom mute otherwise;
     *  nothing when the mic is not to be muted. */
    fun plan(silence: CallAudio.Silence, micMute: Boolean, check: Boolean): Plan =
        if (!micMute) Plan.NONE
        else Plan(silence.vendorMicKeys, !silence.vendorMicKeys, check)

    /** The plan with both mic mutes cleared; the check stays. */
    fun undone(p: Plan): Plan = p.copy(vendorMic = false, telecomMic = false)

    /** The mute state to assert: full when redirected, none when the mute did not take,
     *  earpiece when no mic mute was planned, full otherwise. */
    fun silent(p: Plan, ok: Boolean, redirected: Boolean = false): String = when {
        // Order matters: redirected wins even if the mute failed, and a failed mute reports none
        // even with no mic mute planned.
        redirected -> "full"
        !ok -> "none"
        !p.micMuted -> "earpiece"
        else -> "full"
    }
}
