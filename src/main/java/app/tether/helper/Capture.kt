package app.tether.helper

/** A microphone capture. Implementations are interchangeable. */
interface Capture {
    val name: String
    fun read(buf: ShortArray): Int   // blocking read, returns frames read
    fun bufferFrames(): Int
    /**
     * These defaults of -1 mean not reported; treat them as unknown, never as zero.
     */
    fun capturedFrames(): Long = -1  // frames the device delivered; -1 unknown
    fun backlogFrames(): Int = -1    // unread frames held capture-side; -1 unknown
    fun drain(max: Int): Int = 0     // fetch delivered frames into user-space now; frames read
    fun stop()
}
