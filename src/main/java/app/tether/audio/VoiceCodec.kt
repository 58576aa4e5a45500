package app.tether.audio

/**
 * Audio codec: codec id + per-frame encode/decode.
 * Declares the codec's own sample rate.
 */
interface VoiceCodec {
    /**
     * Opus uses 1 and PCMU uses 2.
     */
    val id: Int
    val name: String
    val rate: Int
    /**
     * May return zero, one or several packets.
     */
    fun encode(pcm: ShortArray): List<ByteArray>
    /**
     * Null means the frame could not be decoded.
     */
    fun decode(frame: ByteArray): ShortArray?
    fun release() {}
    // Concealment frame for a lost packet, or null when the codec has none.
    fun conceal(): ShortArray? = null
}
