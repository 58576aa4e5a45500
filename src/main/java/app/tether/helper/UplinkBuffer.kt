package app.tether.helper

/**
 * Captured audio is decoupled from the uplink send loop with a bounded FIFO.
 * The target backlog follows the worst recent arrival gap plus any extra depth
 * the output sink asked for through underruns. Excess backlog is
 * preferentially cut inside quiet pauses; otherwise it is time-compressed by
 * at most 1/32 of a frame. A short backlog is padded in quiet pauses or
 * time-stretched by at most 1/32.
 */
internal class UplinkBuffer(
    private val frame: Int = 320,
    private val rate: Int = 16000,
    private val capacity: Int = frame * 50,
) {
    /**
     * All queue, backlog-evidence and adjustment state below is read and written under this
     * monitor, so push on the capture thread and poll on the send thread see one consistent view.
     */
    private val lock = Object()
    private val q = ArrayDeque<ShortArray>() // guarded by lock
    private var queued = 0 // samples, guarded by lock

    // Net samples removed (or, when negative, added) by poll's adjustments.
    private var removed = 0.0 // guarded by lock
    private var lateUntil = 0L // before this time, frames are stall catch-up
    private val ahead = DoubleArray(25) // observed backlog plus removed samples at arrival
    private var aheadNext = 0
    private var aheadCount = 0
    private var lastArrival = 0L
    private val gaps = DoubleArray(500)
    private var gapNext = 0
    private var gapCount = 0
    /**
     * Starts at 5 ms of samples (80 at 16 kHz).
     */
    @Volatile var target = rate * 5 / 1000
        private set
    private var gapTarget = rate * 5 / 1000
    private var sinceTarget = 0
    private var floor = 1e-6
    private var excessPolls = 0
    @Volatile var sinkExtra = 0
        private set
    private var underrunsSeen = -1
    private var sinceUnderrun = 0

    // Diagnostic counters; reset by clear().
    @Volatile var arrived = 0
        private set
    @Volatile var overflowFrames = 0
        private set
    @Volatile var quietCut = 0
        private set
    @Volatile var inserted = 0
        private set
    // Samples removed by time compression.
    @Volatile var compressed = 0
        private set
    // Samples added by time stretching.
    @Volatile var stretched = 0
        private set
    // Observed queued + track depth. Diagnostics only.
    @Volatile var levelMax = 0
        private set
    @Volatile private var levelSum = 0L
    @Volatile private var levelN = 0

    val size: Int
        get() = synchronized(lock) { queued }

    /**
     * Queues a captured frame, dropping the oldest frames when over capacity.
     * A negative [trackQueued] means the track depth is unknown.
     */
    fun push(pcm: ShortArray, nowNs: Long = System.nanoTime(), trackQueued: Int = 0) {
        synchronized(lock) {
            // Runs first, so lastGapNs below already holds the gap before this frame.
            noteArrival(nowNs)
            arrived++
            val total = queued + maxOf(0, trackQueued)
            if (trackQueued >= 0) {
                levelSum += total
                levelN++
                if (total > levelMax) levelMax = total
            }
            // After a long arrival gap, the following frames are catch-up and
            // are kept out of the backlog evidence.
            val gap = if (lastGapNs > 0) lastGapNs else 0L
            // A gap over 45 ms opens a 3 ms window in which arriving frames are not used as
            // backlog evidence.
            if (gap > 45_000_000L) lateUntil = nowNs + 3_000_000L
            else if (nowNs > lateUntil) lateUntil = 0L
            if (lateUntil == 0L && trackQueued >= 0) {
                // Adding the current removed lets poll subtract its later value, so each entry
                // reflects samples removed since this arrival.
                ahead[aheadNext] = total + removed
                aheadNext = (aheadNext + 1) % ahead.size
                aheadCount = minOf(aheadCount + 1, ahead.size)
            } else if (gap <= 45_000_000L) {
                // Keep the catch-up window open while frames still arrive without
                // usable evidence.
                lateUntil = nowNs + 3_000_000L
            }
            // Drops whole frames from the head; a single frame larger than capacity still gets
            // queued, leaving queued above capacity.
            while (queued + pcm.size > capacity && q.isNotEmpty()) {
                queued -= q.removeFirst().size
                overflowFrames++
            }
            q.addLast(pcm)
            queued += pcm.size
            lock.notifyAll()
        }
    }

    /** Block up to [timeoutMs] for a frame; null if none arrived. May adaptively cut or pad silence. */
    fun take(timeoutMs: Long): ShortArray? {
        // Waits only when empty; a timeout of 0 waits until a push notifies, and a timeout can
        // still leave poll returning null.
        synchronized(lock) { if (q.isEmpty()) lock.wait(timeoutMs) }
        return poll()
    }

    fun poll(): ShortArray? {
        val f: ShortArray
        val excess: Int
        synchronized(lock) {
            f = q.removeFirstOrNull() ?: return null
            queued -= f.size
            if (aheadCount >= 5) {
                var min = Double.MAX_VALUE
                for (i in 0 until aheadCount) if (ahead[i] < min) min = ahead[i]
                // Smallest recent backlog minus adjustments since, minus target: min 1000, removed
                // 200, target 80 gives excess 720.
                excess = (min - removed - target).toInt()
            } else excess = 0
        }
        // The energy floor tracks the noise floor; speech is far above it.
        val rms = meanSquare(f)
        // Drops straight to any quieter frame and rises 1% per poll; the 1e-10 floor keeps a
        // digital-silence frame from pinning it at zero.
        floor = if (rms < floor) maxOf(rms, 1e-10) else floor * 1.01
        val quiet = rms < 0.001 && (rms < 1e-6 || rms < floor * 6)
        // Counts consecutive polls with excess during speech; any quiet or balanced poll resets
        // it.
        if (excess > frame / 2 && !quiet) excessPolls++ else excessPolls = 0

        val out: ShortArray = when {
            // Thresholds with the defaults are over 160 samples of excess or under -48 samples.
            excess > frame / 2 && quiet -> {
                // Cut at most this frame; later quiet frames remove the rest.
                val cut = minOf(excess, f.size).also { quietCut += it }
                if (cut == f.size) ShortArray(0) else f.copyOf(f.size - cut)
            }
            excess < -frame * 3 / 20 && quiet -> {
                // Pad by repeating the frame, at most one frame's length.
                val add = minOf(-excess, f.size).also { inserted += it }
                // Appended samples repeat the start of the frame; add never exceeds f.size, so f[i
                // - f.size] stays in range.
                ShortArray(f.size + add) { i -> if (i < f.size) f[i] else f[i - f.size] }
            }
            excess > frame / 2 && (excess >= frame * 2 || excessPolls > 25) -> {
                // Only deep or persistent excess is compressed during speech.
                val k = minOf(excess, f.size / 32).also { compressed += it }
                resample(f, f.size - k)
            }
            excess < -frame * 3 / 20 -> {
                val k = minOf(-excess, f.size / 32).also { stretched += it }
                resample(f, f.size + k)
            }
            else -> return f
        }
        // Updated under the lock because push reads removed; padding makes it negative.
        synchronized(lock) { removed += f.size - out.size }
        return out
    }

    private var lastGapNs = 0L

    private fun noteArrival(nowNs: Long) {
        lastGapNs = if (lastArrival != 0L) nowNs - lastArrival else 0L
        if (lastArrival != 0L) {
            gaps[gapNext] = (nowNs - lastArrival) / 1_000_000.0
            gapNext = (gapNext + 1) % gaps.size
            gapCount = minOf(gapCount + 1, gaps.size)
        }
        lastArrival = nowNs
        sinceTarget++
        if (sinceTarget < 25 || gapCount < 25) return
        sinceTarget = 0
        var worst = 0.0
        for (i in 0 until gapCount) if (gaps[i] > worst) worst = gaps[i]
        // Worst gap minus 18 ms, clamped to 5..45 ms: a worst gap of 40 ms gives 22 ms, 352
        // samples at 16 kHz.
        gapTarget = ((worst - 18.0).coerceIn(5.0, 45.0) * rate / 1000).toInt()
        // Capped at 60 ms, 960 samples at 16 kHz.
        target = minOf(gapTarget + sinkExtra, rate * 60 / 1000)
    }

    /**
     * Report AudioTrack's cumulative underrun counter. Growth raises the extra
     * sink depth added to the target; it decays again after 150 reports
     * without new underruns. Negative values are ignored.
     */
    fun noteUnderruns(total: Int) {
        synchronized(lock) {
            if (total < 0) return
            if (underrunsSeen < 0) {
                // The first report only sets the baseline.
                underrunsSeen = total
                return
            }
            when {
                total > underrunsSeen -> {
                    // Each report adds at most two 5 ms steps (160 samples at 16 kHz); the total
                    // is capped at 30 ms.
                    sinkExtra = minOf(
                        sinkExtra + minOf(total - underrunsSeen, 2) * rate / 200,
                        rate * 30 / 1000,
                    )
                    sinceUnderrun = 0
                }
                else -> {
                    sinceUnderrun++
                    if (sinceUnderrun >= 150 && sinkExtra > 0) {
                        // Decays by 1 ms (16 samples at 16 kHz) per 150 reports without growth.
                        sinkExtra = maxOf(0, sinkExtra - rate / 1000)
                        sinceUnderrun = 0
                    }
                }
            }
            underrunsSeen = total
            // Recomputed at once so a new sink depth does not wait for the next 25 arrivals.
            target = minOf(gapTarget + sinkExtra, rate * 60 / 1000)
        }
    }

    fun clear() {
        synchronized(lock) {
            q.clear(); queued = 0
            aheadCount = 0; aheadNext = 0; removed = 0.0
            lateUntil = 0
            excessPolls = 0
            lastArrival = 0; lastGapNs = 0; gapCount = 0; gapNext = 0; sinceTarget = 0
            target = rate * 5 / 1000; gapTarget = target; floor = 1e-6
            sinkExtra = 0; underrunsSeen = -1; sinceUnderrun = 0
            arrived = 0; overflowFrames = 0; quietCut = 0; inserted = 0; compressed = 0; stretched = 0
            levelMax = 0; levelSum = 0; levelN = 0
        }
    }

    /** Mean queued depth since last reset; diagnostics only. */
    val levelAvg: Int get() = if (levelN > 0) (levelSum / levelN).toInt() else 0

    companion object {
        fun meanSquare(frame: ShortArray): Double {
            var sum = 0.0
            for (s in frame) { val v = s / 32768.0; sum += v * v }
            // An empty frame yields 0 instead of dividing by zero.
            return sum / maxOf(1, frame.size)
        }

        /** Linearly interpolates [frame] to [n] samples. */
        fun resample(frame: ShortArray, n: Int): ShortArray {
            // Endpoints can't be interpolated here, so the frame is truncated or zero-padded;
            // negative n gives an empty array.
            if (n <= 1 || frame.size <= 1) return frame.copyOf(maxOf(0, n))
            // Maps first to first and last to last sample: 320 to 310 gives a step of 319/309.
            val step = (frame.size - 1).toDouble() / (n - 1)
            return ShortArray(n) { i ->
                val pos = i * step
                // At the last output pos equals size - 1; the clamp keeps a + 1 in range with t =
                // 1.
                val a = pos.toInt().coerceAtMost(frame.size - 2)
                val t = pos - a
                (frame[a] * (1 - t) + frame[a + 1] * t).toInt().toShort()
            }
        }
    }
}
