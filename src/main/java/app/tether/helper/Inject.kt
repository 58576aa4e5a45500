package app.tether.helper

/** A virtual-MIC output: audio is written here as 16-bit PCM. Implementations are
 *  interchangeable. */
interface Inject {
    val name: String
    /** Write [n] frames (default whole buffer). */
    fun write(buf: ShortArray, n: Int = buf.size)
    fun bufferFrames(): Int
    /** Estimated output latency in ms. */
    fun latencyMs(): Int
    /** Where the output is routed. */
    fun routedTo(): String
    /** Frames the play callback consumed; -1 unknown. */
    fun playedFrames(): Long = -1L
    /**
     * Underrun count; -1 when the implementation does not report it.
     */
    fun underruns(): Int = -1
    /** Frames accepted but not yet consumed; -1 unknown. */
    fun pendingFrames(): Int = -1
    /** Frames queued in the play ring now; -1 unknown. */
    fun queuedFrames(): Int = -1
    /**
     * The -1 defaults mean unknown, not zero, so check before using them in sums or rates.
     */
    fun stop()
}
