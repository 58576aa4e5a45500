package app.tether.audio

/**
 * Counts frames handed to the output queue and their queue delay, plus
 * frames dropped as late or for lack of room. The updating methods are
 * synchronized.
 */
class QueueDelay {
    private var sum = 0.0
    var sent = 0; private set
    var late = 0; private set
    var overflow = 0; private set    // dropped: no room
    var maxMs = 0.0; private set

    /**
     * The running sum lets avgMs be sum / sent without keeping every delay.
     */
    @Synchronized fun written(ms: Double) {
        sent++; sum += ms; if (ms > maxMs) maxMs = ms
    }

    @Synchronized fun droppedLate() { late++ }
    @Synchronized fun droppedOverflow() { overflow++ }

    /** Mean delay of the written frames, ms. */
    val avgMs: Double get() = if (sent > 0) sum / sent else 0.0

    /**
     * Clears every counter and the sum together, so avgMs restarts at 0.
     */
    @Synchronized fun reset() {
        sent = 0; late = 0; overflow = 0; sum = 0.0; maxMs = 0.0
    }
}
