package app.tether.helper

/** Speech-energy tally: `add` counts each frame whose RMS is at least 300; `take` reports the
 *  count of such frames and their mean RMS. */
class InjectMeter {
    private var speech = 0
    private var sum = 0.0

    @Synchronized fun add(rms: Double) {
        // Frames below 300 are ignored entirely; e.g. RMS 200, 400, 600 gives (2, 500.0).
        if (rms >= UplinkCheck.SPEECH_RMS) { speech++; sum += rms }
    }

    /** (non-silent frames, mean RMS) since the last call; resets the tally. */
    @Synchronized fun take(): Pair<Int, Double> {
        // No speech frames reports a mean of 0.0 instead of dividing by zero.
        val r = speech to (if (speech > 0) sum / speech else 0.0)
        speech = 0; sum = 0.0
        return r
    }
}
