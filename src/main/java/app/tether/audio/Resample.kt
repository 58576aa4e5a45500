/*
 * Converts sample rates by linear interpolation between neighbouring input samples.
 */
package app.tether.audio

// Linear resampling between a codec's rate and the local audio device rate.
object Resample {
    fun linear(input: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || input.isEmpty()) return input
        // 160 samples from 8000 to 16000 gives 320.
        val n = (input.size.toLong() * to / from).toInt()
        val out = ShortArray(n)
        val step = from.toDouble() / to
        for (i in 0 until n) {
            val p = i * step
            val j = p.toInt()
            val f = p - j
            // Clamping repeats the last input sample at the end.
            val a = input[minOf(j, input.size - 1)].toInt()
            val b = input[minOf(j + 1, input.size - 1)].toInt()
            out[i] = (a + (b - a) * f).toInt().toShort()
        }
        return out
    }
}
