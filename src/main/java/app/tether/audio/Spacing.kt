package app.tether.audio

/**
 * Frame spacing ("jitter"): the gaps between successive mark() calls,
 * measured against the expected frame time.
 */
class Spacing(private val frameMs: Double = 20.0) {
    private var last = 0L
    var gaps = 0
        private set
    private var sum = 0.0
    var worstMs = 0.0
        private set
    var longGaps = 0                   // gaps > 2.5x the frame time
        private set

    fun mark(nowNs: Long) {
        // last == 0 means no earlier mark, so the first mark only sets the baseline.
        if (last != 0L) {
            val gap = (nowNs - last) / 1e6
            // Gaps of 18 and 25 ms at 20 ms add 2 + 5, giving a jitter of 3.5 ms.
            sum += kotlin.math.abs(gap - frameMs)
            gaps++
            if (gap > worstMs) worstMs = gap
            // 50 ms for 20 ms frames.
            if (gap > frameMs * 2.5) longGaps++
        }
        last = nowNs
    }

    /** Mean deviation from a perfect pace, ms. */
    val jitterMs: Double get() = if (gaps > 0) sum / gaps else 0.0

    fun reset() {
        last = 0L; sum = 0.0; gaps = 0; worstMs = 0.0; longGaps = 0
    }
}
