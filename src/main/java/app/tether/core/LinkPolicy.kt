package app.tether.core

/** LE-link policy and the wake-vs-close idle decision. */
object LinkPolicy {
    const val PULSE_EVERY_S = 30L
    const val PULSE_UP_MS = 3000L
    const val PULSE_SOON_EVERY_S = 5L
    const val PULSE_SOON_FOR_S = 60L
    const val IDLE_WAKE_MS = 15L * 60_000L   // 15 min of session silence → wake once
    const val WAKE_ANSWER_MS = 45_000L       // silent this long after the wake → close

    /** Whether the GATT pipe ends, given whether it runs on LE and the ACL link's transport and state. */
    fun gattPipeEnds(pipeOnLe: Boolean, aclIsLe: Boolean, aclUp: Boolean): Boolean =
        if (aclIsLe) (aclUp && !pipeOnLe) || (!aclUp && pipeOnLe) else !aclUp && !pipeOnLe

    /** Hold the LE link only while the session is up. */
    fun holdLeLink(sessionUp: Boolean): Boolean = sessionUp

    /** Should we briefly bring the LE link up to reach a phone whose session is down? */
    fun pulseLeLink(paired: Boolean, sessionUp: Boolean, linkOpen: Boolean): Boolean = paired && !sessionUp && !linkOpen

    /** Wake-vs-close decision at the idle deadline: keep if traffic is still fresh; otherwise wake
     *  once and only close the link once it stays silent even after that wake. `sinceWakeMs` null = not yet woken. */
    enum class Idle { KEEP, WAKE, CLOSE }
    /**
     * Example: 20 minutes silent and not yet woken gives WAKE, 30 s later KEEP, and at 45 s CLOSE.
     */
    fun idle(silentMs: Long, sinceWakeMs: Long?): Idle = when {
        // Fresh traffic keeps the link whatever the wake state.
        silentMs < IDLE_WAKE_MS -> Idle.KEEP
        sinceWakeMs == null -> Idle.WAKE
        sinceWakeMs >= WAKE_ANSWER_MS -> Idle.CLOSE
        else -> Idle.KEEP
    }
}
